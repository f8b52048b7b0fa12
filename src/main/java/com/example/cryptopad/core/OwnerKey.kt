package com.example.cryptopad.core

/**
 * One of the user's own key pairs, both halves as PEM text.
 */
data class OwnerKey(
    val name: String,
    val publicKeyPem: String,
    val privateKeyPem: String
)
