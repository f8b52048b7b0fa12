package com.example.cryptopad.crypto

import android.os.Build
import com.example.cryptopad.core.KeyAlgorithm
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.RSAPublicKeySpec

/**
 * Generates owner key pairs and writes them as PEM: public keys as X.509 SubjectPublicKeyInfo,
 * private keys as PKCS#8.
 */
object KeyPairUtils {

    private const val RSA_KEY_SIZE = 4096

    fun generate(algorithm: KeyAlgorithm): KeyPair = when (algorithm) {
        KeyAlgorithm.RSA -> generateRsa(RSA_KEY_SIZE)
        KeyAlgorithm.EC -> KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()
        // XDH generators default to X25519.
        KeyAlgorithm.X25519 -> KeyPairGenerator.getInstance("XDH").generateKeyPair()
    }

    fun generateRsa(bits: Int): KeyPair =
        KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()

    /** X25519 keys need Android 13 (API 33); RSA and EC work everywhere. */
    fun isSupported(algorithm: KeyAlgorithm): Boolean =
        algorithm != KeyAlgorithm.X25519 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun publicKeyToPem(keyPair: KeyPair): String = toPem("PUBLIC KEY", keyPair.public.encoded)

    fun privateKeyToPem(keyPair: KeyPair): String = toPem("PRIVATE KEY", keyPair.private.encoded)

    /** Rebuilds the public PEM of an RSA private key, which carries its public exponent. */
    fun publicPemFromPrivatePem(privatePem: String): String {
        val privateKey = PrivateKeyParser.parsePrivateKeyFromPem(privatePem) as RSAPrivateCrtKey
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(RSAPublicKeySpec(privateKey.modulus, privateKey.publicExponent))
        return toPem("PUBLIC KEY", publicKey.encoded)
    }

    private fun toPem(type: String, der: ByteArray): String {
        val body = java.util.Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)
        return "-----BEGIN $type-----\n$body\n-----END $type-----"
    }
}
