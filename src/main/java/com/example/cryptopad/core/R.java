package com.example.cryptopad.core;

public final class R {
    private R() {}
}
