/*
 * Opens an envelope sealed to the owner. decryptForOwner unwraps the text into a JSON object and
 * reads alg, iv, ct and one key field. It parses the owner's PEM private key and hands off to one
 * of three routines. Each routine recovers an AES key, either by RSA-OAEP unwrapping of ek or by
 * ECDH or X25519 agreement with epk followed by hkdfSha256 under a scheme-specific info label. It
 * then runs AES-GCM with the envelope IV. Nothing is kept between calls, because every call builds
 * its own Cipher, KeyAgreement and Mac.
 */
package com.example.cryptopad.crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Hybrid decryptor for envelopes sealed to the owner's key
 * (RSA-OAEP, ECDH-ES or X25519 key transport with AES-256-GCM).
 */
class HybridDecryptor {

    companion object {
        private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Tag length is given in bits, as GCMParameterSpec expects, so the last 16 bytes of ct are
         * the authentication tag.
         */
        private const val GCM_TAG_LENGTH = 128
    }

    /**
     * Decrypts data based on the algorithm specified in the envelope
     */
    fun decryptForOwner(cipherText: String, ownerPrivateKeyPem: String): ByteArray {
        // Accept a raw JSON envelope, base64(JSON), or a JSON string wrapping either
        val trimmed = cipherText.trim()
        // Raw JSON holds braces and quotes, which the strict decoder rejects, so it falls through
        // unchanged; text that decodes as base64 is parsed in its decoded form.
        val jsonString = tryDecodeBase64Utf8(trimmed) ?: trimmed

        // A JSON string literal comes back as a String and is unwrapped below. Arrays, numbers,
        // booleans and null fall to the else branch and throw.
        val envelope = when (val parsed = JSONTokener(jsonString).nextValue()) {
            is JSONObject -> parsed
            is String -> {
                val inner = parsed.trim()
                val decoded = tryDecodeBase64Utf8(inner) ?: inner
                // The wrapped string gets one more base64 probe and must then start with a brace,
                // so a second level of quoting fails here with IllegalStateException.
                check(decoded.startsWith("{")) {
                    "Unsupported cipher format: expected JSON envelope or base64(JSON)"
                }
                JSONObject(decoded)
            }
            else -> throw IllegalStateException("Unsupported cipher format: expected JSON envelope or base64(JSON)")
        }
        val alg = envelope.getString("alg")

        val iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)
        val ct = Base64.decode(envelope.getString("ct"), Base64.NO_WRAP)
        // The PEM is parsed before alg is dispatched, so a bad key fails even when alg is unknown.
        // The key's type must suit the chosen routine, because it goes straight into Cipher or
        // KeyAgreement init.
        val ownerKey = PrivateKeyParser.parsePrivateKeyFromPem(ownerPrivateKeyPem)

        // The alg value picks both the key field (ek for RSA, epk for the two agreement schemes)
        // and the routine.
        return when (alg) {
            "AES-256-GCM+RSA-OAEP-256" -> {
                val ek = Base64.decode(envelope.getString("ek"), Base64.NO_WRAP)
                decryptRsa(ownerKey, iv, ek, ct)
            }
            "AES-256-GCM+ECDH-ES" -> {
                val epkBytes = Base64.decode(envelope.getString("epk"), Base64.NO_WRAP)
                decryptEcies(ownerKey, iv, epkBytes, ct)
            }
            "AES-256-GCM+X25519" -> {
                val epkBytes = Base64.decode(envelope.getString("epk"), Base64.NO_WRAP)
                decryptX25519(ownerKey, iv, epkBytes, ct)
            }
            else -> throw IllegalStateException("Unsupported alg: $alg")
        }
    }

    private fun decryptRsa(
        privateKey: PrivateKey,
        iv: ByteArray,
        encKey: ByteArray,
        ciphertext: ByteArray
    ): ByteArray {
        val cipher = try {
            // If no provider offers this name, the ECB spelling is tried, and a failure there
            // propagates.
            Cipher.getInstance("RSA/None/OAEPWithSHA-256AndMGF1Padding")
        } catch (e: Exception) {
            // Fallback for environments where /None/ needs to be ECB
            Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        }

        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        // The unwrapped bytes become the AES key as they are, so their length must be a valid AES
        // key size or init throws.
        val aesKeyBytes = cipher.doFinal(encKey)

        val aesCipher = Cipher.getInstance(AES_TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        aesCipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKeyBytes, "AES"), spec)
        // GCM checks the tag before returning. A wrong key, IV or altered ct throws
        // AEADBadTagException and releases no plaintext.
        return aesCipher.doFinal(ciphertext)
    }

    private fun decryptEcies(
        privateKey: PrivateKey,
        iv: ByteArray,
        epkEncoded: ByteArray,
        ciphertext: ByteArray
    ): ByteArray {
        // The agreement needs epk to be the same key type as the owner key, and on the same curve,
        // or doPhase throws.
        val peerKey = decodePublicKey(epkEncoded)
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(privateKey)
        keyAgreement.doPhase(peerKey, true)
        val sharedSecret = keyAgreement.generateSecret()

        // Derive AES-256 key from shared secret using info="CryptoPad-ECIES"
        val aesKeyBytes = hkdfSha256(sharedSecret, null, "CryptoPad-ECIES".encodeToByteArray(), 32)

        val aesCipher = Cipher.getInstance(AES_TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        aesCipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKeyBytes, "AES"), spec)
        return aesCipher.doFinal(ciphertext)
    }

    private fun decryptX25519(
        privateKey: PrivateKey,
        iv: ByteArray,
        epkEncoded: ByteArray,
        ciphertext: ByteArray
    ): ByteArray {
        val peerKey = decodePublicKey(epkEncoded)
        val keyAgreement = KeyAgreement.getInstance("XDH")
        keyAgreement.init(privateKey)
        keyAgreement.doPhase(peerKey, true)
        // The raw shared secret only feeds HKDF. The label differs from the ECDH path, so equal
        // secret bytes would still give different AES keys per scheme.
        val sharedSecret = keyAgreement.generateSecret()

        // Derive AES-256 key from shared secret using info="CryptoPad-X25519"
        val aesKeyBytes = hkdfSha256(sharedSecret, null, "CryptoPad-X25519".encodeToByteArray(), 32)

        val aesCipher = Cipher.getInstance(AES_TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        aesCipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKeyBytes, "AES"), spec)
        return aesCipher.doFinal(ciphertext)
    }

    /**
     * One X509EncodedKeySpec is offered to each factory in turn, and the first that accepts it
     * wins. Only the XDH failure escapes to the caller.
     */
    internal fun decodePublicKey(encoded: ByteArray): PublicKey {
        // Try RSA, then EC, then XDH
        val keySpec = X509EncodedKeySpec(encoded)
        return try {
            KeyFactory.getInstance("RSA").generatePublic(keySpec)
        } catch (e: Exception) {
            try {
                KeyFactory.getInstance("EC").generatePublic(keySpec)
            } catch (e2: Exception) {
                KeyFactory.getInstance("XDH").generatePublic(keySpec)
            }
        }
    }

    /**
     * Strict base64(UTF-8) probe: null when the input, line breaks aside, is not base64 text, so
     * raw JSON is never decoded into garbage.
     */
    private fun tryDecodeBase64Utf8(value: String): String? = runCatching {
        // Whitespace is stripped so line-wrapped base64 decodes. Any other character outside the
        // alphabet, such as a brace, makes the decoder throw, and runCatching turns that into
        // null. Empty input decodes to an empty string, which JSONTokener then rejects.
        String(java.util.Base64.getDecoder().decode(value.filterNot { it.isWhitespace() }), Charsets.UTF_8)
    }.getOrNull()

    /**
     * HMAC-SHA256 based Key Derivation Function (KDF)
     */
    internal fun hkdfSha256(ikm: ByteArray, salt: ByteArray?, info: ByteArray, length: Int): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        // If salt is null, it's treated as a block of zeros of the hash length (32 bytes);
        // otherwise it is padded or truncated to 32 bytes
        val actualSalt = Arrays.copyOf(salt ?: ByteArray(32), 32)
        val key = SecretKeySpec(actualSalt, "HmacSHA256")

        hmac.init(key)
        // The extract step yields a 32-byte prk that keys every expand round.
        val prk = hmac.doFinal(ikm)

        val result = ByteArray(length)
        var currentT = ByteArray(0)
        var offset = 0
        var counter = 1

        // Each round computes T(i) = HMAC(prk, T(i-1) || info || i). For length 32, one round
        // fills everything. For length 40, a second round supplies 8 more bytes. A length of 0
        // returns an empty array.
        while (offset < length) {
            hmac.reset()
            // Re-keying with prk moves the shared Mac off the salt key that the extract step used.
            hmac.init(SecretKeySpec(prk, "HmacSHA256"))
            hmac.update(currentT)
            hmac.update(info)
            hmac.update(counter.toByte())
            currentT = hmac.doFinal()

            // Only the last round can be cut short; for length 40 that is min(32, 40 - 32) = 8
            // bytes.
            val bytesToCopy = minOf(currentT.size, length - offset)
            System.arraycopy(currentT, 0, result, offset, bytesToCopy)
            offset += bytesToCopy
            counter++
        }
        return result
    }
}
