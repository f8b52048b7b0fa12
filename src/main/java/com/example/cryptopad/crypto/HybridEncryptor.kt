package com.example.cryptopad.crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Seals text to a recipient's public key; the counterpart of [HybridDecryptor]. The result is
 * base64 of a JSON envelope with alg, iv, ct and either ek (RSA) or epk (EC, X25519).
 */
class HybridEncryptor {

    companion object {
        private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_LENGTH = 128
        private const val GCM_IV_LENGTH = 12
    }

    private val decryptor = HybridDecryptor()
    private val random = SecureRandom()

    fun encryptForRecipient(plaintext: ByteArray, recipientPublicKeyPem: String): String {
        val recipientKey = decryptor.decodePublicKey(PrivateKeyParser.decodePem(recipientPublicKeyPem.trim()))
        val envelope = JSONObject()

        val aesKeyBytes = when (recipientKey) {
            is RSAPublicKey -> {
                val aesKeyBytes = ByteArray(32).also { random.nextBytes(it) }
                // The same transformation the decryptor picks, so both ends use one provider.
                val cipher = try {
                    Cipher.getInstance("RSA/None/OAEPWithSHA-256AndMGF1Padding")
                } catch (e: Exception) {
                    Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                }
                cipher.init(Cipher.ENCRYPT_MODE, recipientKey)
                envelope.put("alg", "AES-256-GCM+RSA-OAEP-256")
                envelope.put("ek", encode(cipher.doFinal(aesKeyBytes)))
                aesKeyBytes
            }
            is ECPublicKey -> {
                val ephemeral = KeyPairGenerator.getInstance("EC").apply {
                    initialize(recipientKey.params)
                }.generateKeyPair()
                envelope.put("alg", "AES-256-GCM+ECDH-ES")
                envelope.put("epk", encode(ephemeral.public.encoded))
                deriveKey("ECDH", ephemeral.private, recipientKey, "CryptoPad-ECIES")
            }
            else -> {
                val ephemeral = KeyPairGenerator.getInstance("XDH").generateKeyPair()
                // Decoded again by the KeyFactory that decoded the recipient's key, so the
                // agreement gets both keys from one provider.
                val ephemeralPrivate = KeyFactory.getInstance("XDH")
                    .generatePrivate(PKCS8EncodedKeySpec(ephemeral.private.encoded))
                envelope.put("alg", "AES-256-GCM+X25519")
                envelope.put("epk", encode(ephemeral.public.encoded))
                deriveKey("XDH", ephemeralPrivate, recipientKey, "CryptoPad-X25519")
            }
        }

        val iv = ByteArray(GCM_IV_LENGTH).also { random.nextBytes(it) }
        val aesCipher = Cipher.getInstance(AES_TRANSFORMATION)
        aesCipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(aesKeyBytes, "AES"),
            GCMParameterSpec(GCM_TAG_LENGTH, iv)
        )
        envelope.put("iv", encode(iv))
        envelope.put("ct", encode(aesCipher.doFinal(plaintext)))

        return encode(envelope.toString().toByteArray(Charsets.UTF_8))
    }

    private fun deriveKey(
        agreement: String,
        privateKey: PrivateKey,
        peerKey: PublicKey,
        info: String
    ): ByteArray {
        val keyAgreement = KeyAgreement.getInstance(agreement)
        keyAgreement.init(privateKey)
        keyAgreement.doPhase(peerKey, true)
        return decryptor.hkdfSha256(keyAgreement.generateSecret(), null, info.encodeToByteArray(), 32)
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
