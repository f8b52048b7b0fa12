package com.example.cryptopad.data

/**
 * A freshly generated key pair as PEM text, before it becomes an OwnerKey.
 */
data class GeneratedKey(
    val name: String,
    val publicKeyPem: String,
    val privateKeyPem: String
)
