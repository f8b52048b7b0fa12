/*
 * Round-trips messages through HybridEncryptor and HybridDecryptor with fresh key pairs of each
 * KeyAlgorithm, under Robolectric so that android.util.Base64 is available to a JVM test. The
 * sealed output is Base64 of a JSON envelope whose alg and ct fields the tests read and alter. The
 * decryptor is checked against the wrappers it must unwrap, wrong keys, tampered ciphertext and
 * unknown algorithms.
 */
package com.example.cryptopad.crypto

import android.util.Base64
import com.example.cryptopad.core.KeyAlgorithm
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HybridCryptoTest {

    /**
     * Non-ASCII text, so the round trip must keep multi-byte UTF-8 intact.
     */
    private val message = "Grüße, 世界".toByteArray()
    private val decryptor = HybridDecryptor()

    /**
     * Gives the public PEM first and the private PEM second, matching the destructuring below.
     */
    private fun pair(algorithm: KeyAlgorithm) = KeyPairUtils.generate(algorithm).let {
        KeyPairUtils.publicKeyToPem(it) to KeyPairUtils.privateKeyToPem(it)
    }

    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun eachAlgorithmRoundTripsAndNamesItsEnvelope() {
        mapOf(
            KeyAlgorithm.RSA to "AES-256-GCM+RSA-OAEP-256",
            KeyAlgorithm.EC to "AES-256-GCM+ECDH-ES",
            KeyAlgorithm.X25519 to "AES-256-GCM+X25519"
        ).forEach { (algorithm, alg) ->
            val (public, private) = pair(algorithm)
            // The result is Base64 of a JSON envelope, and its alg field names the content cipher
            // and key wrapping used for that key type.
            val sealed = HybridEncryptor().encryptForRecipient(message, public)
            val envelope = JSONObject(String(Base64.decode(sealed, Base64.NO_WRAP)))
            assertEquals(alg, envelope.getString("alg"))
            assertArrayEquals(message, decryptor.decryptForOwner(sealed, private))
            // Another key of the same kind cannot open it.
            assertThrows(Exception::class.java) { decryptor.decryptForOwner(sealed, pair(algorithm).second) }
        }
    }

    @Test
    fun acceptsRawJsonBase64AndJsonStringWrappers() {
        val (public, private) = pair(KeyAlgorithm.EC)
        val json = String(Base64.decode(HybridEncryptor().encryptForRecipient(message, public), Base64.NO_WRAP))
        // Raw JSON, its Base64, each of those quoted as a JSON string literal, and Base64 with
        // surrounding newlines and spaces must all open.
        listOf(json, b64(json), JSONObject.quote(json), JSONObject.quote(b64(json)), "\n  ${b64(json)}\n").forEach {
            assertArrayEquals(message, decryptor.decryptForOwner(it, private))
        }
        // A quoted string that is neither an envelope nor Base64 of one is refused with
        // IllegalStateException rather than a crypto error.
        assertThrows(IllegalStateException::class.java) { decryptor.decryptForOwner("\"plain words\"", private) }

        // This raw JSON happens to pass a lenient base64 decoder, which turns it into garbage.
        val p384 = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }.generateKeyPair()
        val sealed = HybridEncryptor().encryptForRecipient("hello".toByteArray(), KeyPairUtils.publicKeyToPem(p384))
        val raw = String(Base64.decode(sealed, Base64.NO_WRAP))
        // The P-384 pair comes from the platform generator, so the EC path is shown to take keys
        // not made by KeyPairUtils.
        assertEquals("hello", String(decryptor.decryptForOwner(raw, KeyPairUtils.privateKeyToPem(p384))))
    }

    @Test
    fun tamperedCiphertextOrUnknownAlgFails() {
        val (public, private) = pair(KeyAlgorithm.EC)
        val envelope = JSONObject(String(Base64.decode(HybridEncryptor().encryptForRecipient(message, public), Base64.NO_WRAP)))
        // Bumping the first ciphertext byte breaks the GCM tag, so decryption throws
        // AEADBadTagException instead of returning altered bytes.
        val ct = Base64.decode(envelope.getString("ct"), Base64.NO_WRAP).also { it[0] = (it[0] + 1).toByte() }
        val tampered = JSONObject(envelope.toString()).put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
        assertThrows(javax.crypto.AEADBadTagException::class.java) { decryptor.decryptForOwner(tampered.toString(), private) }
        val unknown = JSONObject(envelope.toString()).put("alg", "ROT13")
        assertThrows(IllegalStateException::class.java) { decryptor.decryptForOwner(unknown.toString(), private) }
    }
}
