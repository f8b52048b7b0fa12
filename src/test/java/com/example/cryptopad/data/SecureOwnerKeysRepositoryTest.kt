/*
 * Exercises SecureOwnerKeysRepository under Robolectric, with AndroidKeyStoreStandIn in place of
 * the Android Keystore. The tests reach into two stores directly: the encrypted_keys entry of the
 * secure_keys_prefs SharedPreferences, which holds the Keystore-sealed keys, and
 * secureOwnerKeysDataStore, whose KEYS_JSON entry holds plain legacy JSON and whose USE_KEYSTORE
 * entry holds the storage switch. Cases cover password export and import, switching Keystore
 * encryption off and on, legacy migration, damaged stores, generation and deletion, security
 * status and the biometric prompt.
 */
package com.example.cryptopad.data

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.FragmentActivity
import com.example.cryptopad.AppTestBase
import com.example.cryptopad.core.KeyAlgorithm
import com.example.cryptopad.core.OwnerKey
import com.example.cryptopad.core.Result
import com.example.cryptopad.crypto.KeyPairUtils
import com.example.cryptopad.security.BiometricStatus
import com.example.cryptopad.security.KeystoreManager
import com.example.cryptopad.data.importKeysWithPassword as importMerging
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class SecureOwnerKeysRepositoryTest : AppTestBase() {

    private fun key(name: String, algorithm: KeyAlgorithm = KeyAlgorithm.EC): OwnerKey {
        val pair = KeyPairUtils.generate(algorithm)
        return OwnerKey(name, KeyPairUtils.publicKeyToPem(pair), KeyPairUtils.privateKeyToPem(pair))
    }

    /**
     * JUnit builds a new instance for each test, so each test generates its own two keys once, and
     * every use within a test sees the same list, which the equality checks rely on.
     */
    private val keys by lazy { listOf(key("One"), key("Two", KeyAlgorithm.X25519)) }

    /**
     * Each call builds a new repository and saves the same keys again.
     */
    private fun repoWithKeys() = SecureOwnerKeysRepository(app).also { runBlocking { it.saveKeys(keys) } }

    private val securePrefs get() = app.getSharedPreferences("secure_keys_prefs", 0)

    @Test
    fun exportThenImportIntoAFreshStore() = runBlocking {
        val export = repoWithKeys().exportKeysWithPassword("correct horse".toCharArray()).getOrNull()!!

        AndroidKeyStoreStandIn.install()
        securePrefs.edit().clear().commit()
        app.secureOwnerKeysDataStore.edit { it.clear() }
        val fresh = SecureOwnerKeysRepository(app)
        val three = key("Three")
        fresh.saveKeys(listOf(three))
        // A wrong password gives an Error and adds nothing: the final list holds only Three and
        // the two imported keys.
        val wrong = fresh.importKeysWithPassword(export, "wrong".toCharArray())
        assertEquals("Decryption failed", (wrong as Result.Error).exception.message)
        assertEquals(Result.Success(2), fresh.importKeysWithPassword(export, "correct horse".toCharArray()))
        // Keys already in the store stay first and imported keys are appended after them.
        assertEquals(listOf(three) + keys, fresh.loadKeys().getOrNull())
    }

    @Test
    fun keystoreToggleMovesKeysAndKeepsThem() = runBlocking {
        val repo = repoWithKeys()
        // With encryption off, the keys are written as plain JSON under KEYS_JSON, readable by
        // decodeLegacy.
        repo.setKeystoreEncryption(false)
        val plain = app.secureOwnerKeysDataStore.data.first()[SecureOwnerKeysRepository.KEYS_JSON]!!
        assertEquals(keys, repo.decodeLegacy(plain))
        assertEquals(keys, repo.loadKeys().getOrNull())
        repo.setKeystoreEncryption(true)
        assertEquals(keys, repo.loadKeys().getOrNull())
        // A new instance reads the same keys, so the switch back is persisted and not only held in
        // memory.
        assertEquals(keys, SecureOwnerKeysRepository(app).loadKeys().getOrNull())
    }

    @Test
    fun migratesLegacyKeysAndRebuildsPublicKeysOfPrivateOnlyEntries() = runBlocking {
        val repo = repoWithKeys()
        repo.setKeystoreEncryption(false)
        // Migration moves the two legacy keys into the Keystore store and removes KEYS_JSON, so a
        // second run finds nothing and returns 0.
        assertEquals(Result.Success(2), repo.migrateLegacyKeys())
        assertNull(app.secureOwnerKeysDataStore.data.first()[SecureOwnerKeysRepository.KEYS_JSON])
        assertEquals(keys, repo.loadKeys().getOrNull())
        assertEquals(Result.Success(0), repo.migrateLegacyKeys())

        // Legacy JSON left beside keys already in the Keystore store joins them.
        val old = key("Old")
        repo.setKeystoreEncryption(false)
        repo.saveKeys(listOf(old))
        // Turning USE_KEYSTORE on by hand leaves Old only in the legacy JSON, and migration then
        // appends it after the stored keys.
        app.secureOwnerKeysDataStore.edit { it[SecureOwnerKeysRepository.USE_KEYSTORE] = true }
        assertEquals(Result.Success(1), repo.migrateLegacyKeys())
        assertEquals(keys + old, repo.loadKeys().getOrNull())

        val rsa = KeyPairUtils.generateRsa(2048)
        val manager = KeystoreManager(app)
        // Only an encrypted private key is stored under Old, replacing the earlier set (single()
        // below proves this), so loadKeys has to derive the public PEM from the private key.
        manager.storeEncryptedKeys(mapOf("Old" to manager.encryptPrivateKey(KeyPairUtils.privateKeyToPem(rsa)).getOrNull()!!))
        assertEquals(KeyPairUtils.publicKeyToPem(rsa), repo.loadKeys().getOrNull()!!.single().publicKeyPem)
    }

    @Test
    fun anUnreadableStoreFailsEachKeyOperationAndKeepsItsData() = runBlocking {
        val repo = repoWithKeys()
        val export = repo.exportKeysWithPassword("pw".toCharArray()).getOrNull()!!
        // This is valid JSON, but its value is not a sealed key that can be decrypted.
        val damaged = "{\"One\": \"damaged\"}"
        securePrefs.edit().putString("encrypted_keys", damaged).commit()
        assertTrue(repo.loadKeys() is Result.Error)
        assertTrue(repo.generateKeyAndSave("Fresh") is Result.Error)
        assertTrue(repo.exportKeysWithPassword("pw".toCharArray()) is Result.Error)
        assertTrue(repo.importKeysWithPassword(export, "pw".toCharArray()) is Result.Error)
        // Kotlin picks a member over an extension of the same name, so the extension function is
        // called through this import alias.
        assertTrue(repo.importMerging(export, "pw".toCharArray()) is Result.Error)
        assertTrue(repo.setKeystoreEncryption(false) is Result.Error)
        // No failing call, not even the switch to plain storage, overwrote the damaged entry.
        assertEquals(damaged, securePrefs.getString("encrypted_keys", null))
        // The switch was never written, so it is absent rather than false.
        assertNull(app.secureOwnerKeysDataStore.data.first()[SecureOwnerKeysRepository.USE_KEYSTORE])
    }

    @Test
    fun aKeyThatFailsToEncryptFailsTheSaveAndTheSwitch() = runBlocking {
        val repo = repoWithKeys()
        val sealed = securePrefs.getString("encrypted_keys", null)
        repo.setKeystoreEncryption(false)
        AndroidKeyStoreStandIn.entries.clear() // the master key is gone
        assertTrue(repo.setKeystoreEncryption(true) is Result.Error)
        // Switching off left encrypted_keys untouched, and the failed switch back did not
        // overwrite it either; the keys still load.
        assertEquals(sealed, securePrefs.getString("encrypted_keys", null))
        assertEquals(keys, repo.loadKeys().getOrNull())
    }

    @Test
    fun generatesDeletesAndKeepsTheSelection() = runBlocking {
        val repo = repoWithKeys()
        // Without an algorithm argument, generateKey makes an RSA key, and it does not save it,
        // since Fresh is missing from the list after the deletions.
        val generated = repo.generateKey("Fresh").getOrNull()!!
        assertEquals("RSA", com.example.cryptopad.crypto.PrivateKeyParser.parsePrivateKeyFromPem(generated.privateKeyPem).algorithm)
        // An index past the end succeeds and removes nothing.
        assertEquals(Result.Success(Unit), repo.deleteKey(5))
        repo.deleteKey(0)
        assertEquals(listOf("Two"), repo.loadKeys().getOrNull()!!.map { it.name })
        // With one key left, the selection reads back as -1, and saving 1 is then stored and read
        // back unchanged.
        assertEquals(Result.Success(-1), repo.loadSelection())
        repo.saveSelection(1)
        assertEquals(Result.Success(1), repo.loadSelection())
    }

    @Test
    fun securityStatusFollowsSettingsAndTheDevice() = runBlocking {
        val repo = repoWithKeys()
        assertFalse(repo.isBiometricProtectionEnabled())
        repo.setBiometricProtection(true)
        assertTrue(repo.isBiometricProtectionEnabled())
        val status = repo.getSecurityStatus()
        assertEquals(BiometricStatus.AVAILABLE, status.biometricAvailable)
        assertTrue(status.biometricEnabled && status.keystoreEnabled)
        assertFalse(status.hardwareBacked)

        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertEquals(BiometricStatus.NO_HARDWARE, repo.getSecurityStatus().biometricAvailable)

        // Clearing the keystore leaves an empty list rather than an error.
        assertEquals(Result.Success(Unit), KeystoreManager(app).clearAllKeys())
        assertEquals(emptyList<OwnerKey>(), repo.loadKeys().getOrNull())
    }

    /**
     * Runs the prompt flow with `outcome` driving the shadow BiometricPrompt, and returns what
     * authenticateAndLoadKeys produced.
     */
    private fun authenticate(outcome: () -> Unit): Result<List<OwnerKey>> {
        val repo = repoWithKeys()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Main.immediate starts the coroutine at once on the test thread, which Robolectric treats
        // as the main thread, so it runs until it reaches the prompt.
        val result = CoroutineScope(Dispatchers.Main.immediate).async { repo.authenticateAndLoadKeys(activity) }
        // Idling the main looper processes work posted to it, so the prompt session exists before
        // `outcome` acts on it.
        shadowOf(Looper.getMainLooper()).idle()
        outcome()
        // The callback and the resumption go through the main looper, so the loop keeps pumping
        // it, sleeping between checks, until the Deferred completes; getCompleted is only safe
        // after that.
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result.getCompleted()
    }

    @Test
    fun authenticateAndLoadKeysAfterThePrompt() {
        assertEquals(Result.Success(keys), authenticate { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        // The error string given to the prompt becomes the message of the returned exception.
        val error = authenticate { ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts") }
        assertEquals("Too many attempts", (error as Result.Error).exception.message)
    }
}
