/*
 * Tests the Pad tab, which encrypts or decrypts the text in one input box.
 * startWithOwnKeyAsContact makes the device its own recipient: it generates an EC owner key and
 * saves that key's public half as a contact. Text encrypted for the contact can then be decrypted
 * with the owner key on the same device. Other tests cover the view model's error messages, the
 * input cap and setup card, and the error dialog and loading overlay driven straight from the view
 * model.
 */
package com.example.cryptopad

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.cryptopad.core.KeyAlgorithm
import com.example.cryptopad.crypto.HybridEncryptor
import com.example.cryptopad.crypto.KeyPairUtils
import com.example.cryptopad.presentation.MainUiState
import com.example.cryptopad.presentation.MainViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PadScreenTest : AppTestBase() {

    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Matches the editable input box by its label.
     */
    private fun input() = compose.onNode(hasText("Enter plain/cipher text") and hasSetTextAction())
    private fun state() = viewModel().uiState.value

    /** An owner key, and a contact holding its public key, selected as recipient. */
    private fun startWithOwnKeyAsContact() {
        start()
        // Set before generateOwnerKey, so the new key is an EC pair.
        viewModel().setKeyAlgorithm(KeyAlgorithm.EC)
        viewModel().generateOwnerKey("Mine")
        // Allows up to ten seconds for key generation, well beyond waitUntil's default timeout.
        compose.waitUntil(10_000) { state().ownerKeys.size == 1 }
        viewModel().addContact("Me", state().ownerKeys[0].publicKeyPem)
        // Waits on the selection rather than the list size: the new contact must be selected at
        // index 0 before the Pad is used.
        compose.waitUntil { state().selectedContactIndex == 0 }
        compose.onNodeWithText("Pad").performClick()
    }

    @Test
    fun encryptsForTheContactThenDecryptsThroughCopyAndPaste() {
        startWithOwnKeyAsContact()
        input().performTextInput("Meet at noon")
        compose.onNodeWithText("Encrypt").performClick()
        // Only inequality with the plain text is checked, not the exact ciphertext.
        compose.waitUntil { state().encryptionOutput.isNotEmpty() }
        compose.onNodeWithText("Encrypted for Me").assertExists()
        assertNotEquals("Meet at noon", state().encryptionOutput)

        // Copy Output puts the ciphertext on the clipboard, Clear empties both input and output in
        // state, and Paste Input brings the ciphertext back as input for decrypting.
        compose.onNodeWithText("Copy Output").performClick()
        compose.onNodeWithText("Clear").performClick()
        assertEquals("", state().encryptionInput)
        assertEquals("", state().encryptionOutput)
        compose.onNodeWithText("Paste Input").performClick()
        compose.onNodeWithText("Decrypt").performClick()
        compose.waitUntil { state().encryptionOutput == "Meet at noon" }
        // The status names the owner key that opened the message, "Mine", while the encrypt status
        // named the contact, "Me".
        compose.onNodeWithText("Decrypted for Mine").assertExists()
    }

    @Test
    fun wrongCiphertextGivesTheViewModelsMessages() {
        startWithOwnKeyAsContact()
        // "!" is outside the base64 alphabet, so decryption stops at the decoding check.
        input().performTextInput("not base64!")
        compose.onNodeWithText("Decrypt").performClick()
        compose.onNodeWithText("Input must be base64-encoded").assertExists()

        val stranger = KeyPairUtils.publicKeyToPem(KeyPairUtils.generate(KeyAlgorithm.EC))
        // Valid ciphertext sealed for an unrelated key passes decoding and fails at the key
        // lookup, which gives a different message.
        val sealed = HybridEncryptor().encryptForRecipient("secret".toByteArray(), stranger)
        // performTextReplacement replaces the earlier bad input instead of appending, and NO_WRAP
        // keeps the base64 on one line.
        input().performTextReplacement(android.util.Base64.encodeToString(sealed.toByteArray(), android.util.Base64.NO_WRAP))
        compose.onNodeWithText("Decrypt").performClick()
        compose.onNodeWithText("Decryption failed: no matching key for this message").assertExists()
    }

    @Test
    fun setupCardShowsUntilAnOwnerKeyExistsAndInputIsCapped() {
        start()
        compose.onNodeWithText("Pad").performClick()
        compose.onNodeWithText("SETUP REQUIRED", substring = true).assertExists()
        // 10,005 characters pasted plus one typed leaves exactly 10,000, so the cap holds for both
        // pasting and typing.
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "y".repeat(10_005)))
        compose.onNodeWithText("Paste Input").performClick()
        input().performTextInput("z")
        assertEquals(10_000, state().encryptionInput.length)
    }

    @Test
    fun errorDialogRetriesAndLoadingOverlayShows() {
        start()
        var retried = 0
        // The trailing lambda is the retry callback; counting its calls proves that Retry runs it
        // exactly once.
        viewModel().showError("Network", "Could not reach the server") { retried++ }
        compose.onNodeWithText("Could not reach the server").assertExists()
        compose.onNodeWithText("Retry").performClick()
        assertEquals(1, retried)
        // Retry also closes the dialog.
        assertTrue(!state().showErrorDialog)

        // Without a callback, the dialog offers only OK.
        viewModel().showError("Oops", "Plain failure")
        compose.onNodeWithText("Retry").assertDoesNotExist()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Plain failure").assertDoesNotExist()

        // Only loadData sets isLoading; the test puts the state back into loading.
        @Suppress("UNCHECKED_CAST")
        val flow = MainViewModel::class.java.getDeclaredField("_uiState")
            .apply { isAccessible = true }.get(viewModel()) as MutableStateFlow<MainUiState>
        viewModel().setLoadingMessage("Loading keys...")
        // Setting the message alone shows nothing, because the overlay appears only while
        // isLoading is true.
        compose.onNodeWithText("Loading keys...").assertDoesNotExist()
        // Writing the private state flow directly recomposes the screen with the message already
        // stored.
        flow.update { it.copy(isLoading = true) }
        compose.onNodeWithText("Loading keys...").assertExists()
    }
}
