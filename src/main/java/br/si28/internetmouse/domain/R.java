package br.si28.internetmouse.domain;

public final class R {
    private R() {}
}
