/*
 * Stand-in for the Android Keystore, the device's key store, which Robolectric does not have.
 * A java.security.Provider named "AndroidKeyStore" offering only what KeystoreManager calls:
 * KeyStore (load, containsAlias, getKey, deleteEntry), KeyGenerator "AES" initialised with a
 * KeyGenParameterSpec, and SecretKeyFactory "AES" answering a KeyInfo for a software key.
 * Keys are real random AES keys, kept in memory for the life of the process.
 */
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStore::class.java.name)
        put("KeyGenerator.AES", StandInKeyGenerator::class.java.name)
        put("SecretKeyFactory.AES", StandInSecretKeyFactory::class.java.name)
    }

    class Entry(val key: SecretKey, val spec: KeyGenParameterSpec, val created: Date = Date())

    companion object {
        val entries = ConcurrentHashMap<String, Entry>()

        /** Installs a fresh provider with no keys, as a new device would have. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            entries.clear()
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}

class StandInKeyStore : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    /**
     * Keys are returned without checking the spec's user-authentication or validity settings,
     * which the real Android Keystore enforces when a key is used.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are made by KeyGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are made by KeyGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("no certificates")
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("the Android Keystore is not stored to a stream")
}

class StandInKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private val random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("need KeyGenParameterSpec, got $params")
    }
    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("need KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("need KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("not initialised")
        val bits = if (spec.keySize > 0) spec.keySize else 256
        // The key bytes sit in ordinary memory and getEncoded returns them, while real Android
        // Keystore keys give null there and never expose their material.
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        AndroidKeyStoreStandIn.entries[spec.keystoreAlias] = AndroidKeyStoreStandIn.Entry(key, spec)
        return key
    }
}

class StandInSecretKeyFactory : SecretKeyFactorySpi() {
    override fun engineGetKeySpec(key: SecretKey, keySpecClass: Class<*>): KeySpec {
        val (alias, entry) = AndroidKeyStoreStandIn.entries.entries.firstOrNull { it.value.key === key }
            ?.let { it.key to it.value } ?: throw java.security.spec.InvalidKeySpecException("not a keystore key")
        val spec = entry.spec
        // This always reports a software key outside secure hardware, while a real device may
        // report a hardware-backed key.
        return KeyInfo(
            alias,
            false,
            KeyProperties.ORIGIN_GENERATED,
            entry.key.encoded.size * 8,
            spec.keyValidityStart,
            spec.keyValidityForOriginationEnd,
            spec.keyValidityForConsumptionEnd,
            spec.purposes,
            spec.encryptionPaddings,
            spec.signaturePaddings,
            if (spec.isDigestsSpecified) spec.digests else emptyArray(),
            spec.blockModes,
            spec.isUserAuthenticationRequired,
            spec.userAuthenticationValidityDurationSeconds,
            spec.userAuthenticationType,
            false,
            spec.isUserAuthenticationValidWhileOnBody,
            spec.isUnlockedDeviceRequired,
            spec.isUserPresenceRequired,
            spec.isInvalidatedByBiometricEnrollment,
            spec.isUserConfirmationRequired,
            KeyProperties.SECURITY_LEVEL_SOFTWARE,
            KeyProperties.UNRESTRICTED_USAGE_COUNT
        )
    }
    override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey =
        throw UnsupportedOperationException("keys are made by KeyGenerator")
    override fun engineTranslateKey(key: SecretKey?): SecretKey =
        throw UnsupportedOperationException("keys are made by KeyGenerator")
}
