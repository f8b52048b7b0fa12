/*
 * Tests key management on the Settings tab through the UI: generating a key of each algorithm,
 * name validation and case-insensitive duplicates, copying a public key, deleting a key, and
 * refusing to overwrite stored keys that cannot be read. generate works the algorithm menu, the
 * name field and the generate button in that order. awaitKeys then polls the view model, because
 * generation finishes asynchronously.
 */
package com.example.cryptopad

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.cryptopad.crypto.PrivateKeyParser
import com.example.cryptopad.data.SecureOwnerKeysRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SettingsScreenTest : AppTestBase() {

    private fun keyNameField() = compose.onNode(hasText("Key Name") and hasSetTextAction())

    private fun generate(name: String, algorithm: String) {
        // The final click finds the button whose label names the chosen algorithm, so it only
        // matches once the menu choice has taken effect.
        compose.onNodeWithContentDescription("Select algorithm").performClick()
        compose.onNodeWithText(algorithm).performClick()
        keyNameField().performTextInput(name)
        compose.onNodeWithText("Generate $algorithm Key").performClick()
    }

    private fun awaitKeys(count: Int) =
        compose.waitUntil(30_000) { viewModel().uiState.value.ownerKeys.size == count }

    @Test
    fun generatesAKeyOfEachAlgorithmAndRejectsDuplicates() {
        start()
        // The button is disabled before any name is typed.
        compose.onNodeWithText("Generate RSA Key").assertIsNotEnabled()
        generate("Rsa Key", "RSA")
        // RSA 4096 takes a while, so the busy state is still on screen.
        compose.onNodeWithText("Generating key pair...").assertExists()
        awaitKeys(1)
        generate("Ec Key", "EC")
        awaitKeys(2)
        generate("Curve Key", "X25519")
        awaitKeys(3)
        compose.onNodeWithText("Curve Key").assertExists()
        compose.onNodeWithText("3").assertExists()
        val types = viewModel().uiState.value.ownerKeys.map {
            // Parses each stored private PEM to get the actual key type, so the test checks what
            // was generated rather than the menu label.
            PrivateKeyParser.parsePrivateKeyFromPem(it.privateKeyPem).algorithm
        }
        assertEquals("RSA", types[0])
        assertEquals("EC", types[1])
        // Java reports an X25519 key's algorithm as either XDH or X25519, depending on the
        // provider, so either is accepted.
        assertTrue(types[2] in setOf("XDH", "X25519"))

        // "ec key" differs from "Ec Key" only in case and is still rejected, so the count stays at
        // three.
        generate("ec key", "EC")
        compose.onNodeWithText("Key with this name already exists").assertExists()
        assertEquals(3, viewModel().uiState.value.ownerKeys.size)
    }

    @Test
    fun invalidNameShowsTheValidatorsMessage() {
        start()
        // "!" is not allowed in a key name, so the validator rejects the name and no key is made.
        keyNameField().performTextInput("Key!")
        compose.onNodeWithText("Generate RSA Key").performClick()
        compose.onNodeWithText("Name contains invalid characters").assertExists()
        assertTrue(viewModel().uiState.value.ownerKeys.isEmpty())
    }

    @Test
    fun copiesThePublicKeyAndDeletesAKey() {
        start()
        generate("My Key", "EC")
        awaitKeys(1)
        val key = viewModel().uiState.value.ownerKeys.single()

        compose.onNodeWithText("Copy").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(key.publicKeyPem, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // ShadowToast records the last toast shown under Robolectric.
        assertEquals("Public key copied", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithContentDescription("Delete My Key").performClick()
        compose.onNodeWithText("Delete Key?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(5_000) { viewModel().uiState.value.ownerKeys.isEmpty() }
        compose.onNodeWithText("No keys yet").assertExists()
        // loadKeys returns a Result. getOrNull()!! fails the test if loading failed, and the list
        // on disk must also be empty.
        assertTrue(runBlocking { SecureOwnerKeysRepository(app).loadKeys() }.getOrNull()!!.isEmpty())
    }

    @Test
    fun unreadableStoredKeysAreReportedAndNotOverwritten() {
        val prefs = app.getSharedPreferences("secure_keys_prefs", Context.MODE_PRIVATE)
        // Written straight into the prefs before launch, so the first load meets a value it cannot
        // read.
        val damaged = "{\"Old Key\": \"damaged\"}"
        prefs.edit().putString("encrypted_keys", damaged).commit()
        start()
        // Waits for the dialog title, because loading is asynchronous and assertExists would not
        // wait.
        compose.waitUntil { compose.onAllNodesWithText("Keys Unavailable").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Dismiss").performClick()
        generate("New Key", "EC")
        // Generating is refused while stored keys are unreadable, and the damaged prefs value is
        // left exactly as it was written.
        compose.onNodeWithText("Stored keys could not be loaded").assertExists()
        assertEquals(damaged, prefs.getString("encrypted_keys", null))
    }
}
