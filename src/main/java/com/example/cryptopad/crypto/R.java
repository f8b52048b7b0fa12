package com.example.cryptopad.crypto;

public final class R {
    private R() {}

}
