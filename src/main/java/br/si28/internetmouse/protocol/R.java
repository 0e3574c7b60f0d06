package br.si28.internetmouse.protocol;

public final class R {
    private R() {}
}
