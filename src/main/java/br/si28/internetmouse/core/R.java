package br.si28.internetmouse.core;

public final class R {
    private R() {}
}
