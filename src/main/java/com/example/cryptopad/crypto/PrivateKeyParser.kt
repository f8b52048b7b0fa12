package com.example.cryptopad.crypto

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Reads PKCS#8 private keys ("-----BEGIN PRIVATE KEY-----") of any supported type.
 */
object PrivateKeyParser {

    /** The DER bytes between a PEM's BEGIN and END lines. */
    fun decodePem(pem: String): ByteArray {
        val body = pem.lines()
            .filterNot { it.startsWith("-----") }
            .joinToString("")
            .filterNot { it.isWhitespace() }
        return java.util.Base64.getDecoder().decode(body)
    }

    /** Tries RSA, then EC, then XDH (X25519), as HybridDecryptor does for public keys. */
    fun parsePrivateKeyFromPem(pem: String): PrivateKey {
        val keySpec = PKCS8EncodedKeySpec(decodePem(pem.trim()))
        return try {
            KeyFactory.getInstance("RSA").generatePrivate(keySpec)
        } catch (e: Exception) {
            try {
                KeyFactory.getInstance("EC").generatePrivate(keySpec)
            } catch (e2: Exception) {
                KeyFactory.getInstance("XDH").generatePrivate(keySpec)
            }
        }
    }
}
