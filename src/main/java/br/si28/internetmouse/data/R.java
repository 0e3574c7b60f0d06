package br.si28.internetmouse.data;

public final class R {
    private R() {}
}
