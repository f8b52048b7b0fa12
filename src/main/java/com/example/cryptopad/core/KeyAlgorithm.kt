package com.example.cryptopad.core

/**
 * Key pair algorithms an owner key can be generated with. The id is what gets stored.
 */
enum class KeyAlgorithm(val id: String, val displayName: String) {
    RSA("RSA", "RSA"),
    EC("EC", "EC"),
    X25519("X25519", "X25519");

    companion object {
        /** Unknown ids fall back to RSA, the default algorithm. */
        fun fromId(id: String): KeyAlgorithm = entries.firstOrNull { it.id == id } ?: RSA
    }
}
