package com.example.cryptopad.security

import android.util.Base64
import com.example.cryptopad.core.Result
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Password-based encryption: PBKDF2WithHmacSHA256 derives an AES-256 key from the password and a
 * random salt, and AES-256-GCM seals the data.
 */
object KeyDerivation {

    private const val KDF_ALGORITHM = "PBKDF2WithHmacSHA256"
    private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
    private const val ALGORITHM_NAME = "PBKDF2WithHmacSHA256+AES-256-GCM"
    private const val ITERATIONS = 100_000
    private const val KEY_LENGTH = 256
    private const val SALT_LENGTH = 16
    private const val GCM_IV_LENGTH = 12
    private const val GCM_TAG_LENGTH = 128

    private val random = SecureRandom()

    fun encryptWithPassword(data: ByteArray, password: CharArray): Result<PasswordEncryptedData> {
        return try {
            val salt = ByteArray(SALT_LENGTH).also { random.nextBytes(it) }
            val iv = ByteArray(GCM_IV_LENGTH).also { random.nextBytes(it) }
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt, ITERATIONS), GCMParameterSpec(GCM_TAG_LENGTH, iv))
            Result.Success(
                PasswordEncryptedData(
                    encryptedData = encode(cipher.doFinal(data)),
                    salt = encode(salt),
                    iv = encode(iv),
                    iterations = ITERATIONS,
                    algorithm = ALGORITHM_NAME
                )
            )
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /** A wrong password or altered data fails the GCM tag check and gives an Error. */
    fun decryptWithPassword(data: PasswordEncryptedData, password: CharArray): Result<ByteArray> {
        return try {
            val salt = Base64.decode(data.salt, Base64.NO_WRAP)
            val iv = Base64.decode(data.iv, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt, data.iterations), GCMParameterSpec(GCM_TAG_LENGTH, iv))
            Result.Success(cipher.doFinal(Base64.decode(data.encryptedData, Base64.NO_WRAP)))
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    private fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, iterations, KEY_LENGTH)
        try {
            val keyBytes = SecretKeyFactory.getInstance(KDF_ALGORITHM).generateSecret(spec).encoded
            return SecretKeySpec(keyBytes, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
