/*
 * Holds the screen's whole state as one immutable value in a StateFlow, and every action replaces
 * it through update and copy. On creation it loads contacts, owner keys and the chosen key
 * algorithm from the repositories and publishes them together. A failed key load sets a flag that
 * blocks key generation until a retry succeeds. Contact and key edits build a new list, save it,
 * then publish it. Encryption wraps the hybrid encryptor's output in one more Base64 layer, and
 * decryption removes that layer and then tries each owner key in turn.
 */
package com.example.cryptopad.presentation

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.cryptopad.core.Contact
import com.example.cryptopad.core.KeyAlgorithm
import com.example.cryptopad.core.OwnerKey
import com.example.cryptopad.core.Result
import com.example.cryptopad.core.validation.Validators
import com.example.cryptopad.crypto.HybridDecryptor
import com.example.cryptopad.crypto.HybridEncryptor
import com.example.cryptopad.crypto.KeyPairUtils
import com.example.cryptopad.data.ContactsRepository
import com.example.cryptopad.data.SecureOwnerKeysRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * These are built from the application here rather than passed in, so each lives exactly as
     * long as this view model.
     */
    private val contactsRepo = ContactsRepository(application)
    private val ownerKeysRepo = SecureOwnerKeysRepository(application)
    private val encryptor = HybridEncryptor()
    private val decryptor = HybridDecryptor()
    
    /**
     * Only this class writes the mutable flow; observers get the read-only view below.
     */
    private val _uiState = MutableStateFlow(MainUiState())
    
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /** Set while the stored keys could not be read, so that no save overwrites them. */
    private var ownerKeysLoadFailed = false
    
    init {
        loadData()
    }
    
    /**
     * Also passed as the retry action of the error dialog, so a retry reloads everything and
     * recomputes ownerKeysLoadFailed from the new result.
     */
    private fun loadData() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            
            val contacts = contactsRepo.load()
            // If the stored keys cannot be read, the screen starts with no owner keys, says so and
            // offers a retry; until they load, no new key is saved over them.
            val ownerKeysResult = ownerKeysRepo.loadKeys()
            ownerKeysLoadFailed = ownerKeysResult is Result.Error
            val ownerKeys = ownerKeysResult.getOrNull() ?: emptyList()
            val algorithmId = ownerKeysRepo.loadKeyAlgorithm()
            // Fall back to RSA when the stored algorithm is not supported on this device
            val algorithm = KeyAlgorithm.fromId(algorithmId).takeIf { KeyPairUtils.isSupported(it) } ?: KeyAlgorithm.RSA
            
            // All loaded values go out in one update, so observers never see contacts without keys
            // or a cleared isLoading before the data arrives.
            _uiState.update {
                it.copy(
                    contacts = contacts,
                    ownerKeys = ownerKeys,
                    keyAlgorithm = algorithm,
                    isLoading = false
                )
            }
            // The dialog is raised after the state is published, so the screen already shows the
            // empty key list behind it.
            if (ownerKeysResult is Result.Error) {
                showError("Keys Unavailable", "Stored keys could not be loaded: ${ownerKeysResult.exception.message}", ::loadData)
            }
        }
    }
    
    fun selectTab(tab: Tab) {
        _uiState.update { it.copy(currentTab = tab) }
    }
    
    /**
     * An out-of-range index is ignored without any message; with three contacts, index 3 or -1
     * leaves the selection unchanged.
     */
    fun selectContact(index: Int) {
        if (index >= 0 && index < _uiState.value.contacts.size) {
            _uiState.update { it.copy(selectedContactIndex = index) }
        }
    }
    
    fun addContact(name: String, publicKeyPem: String) {
        val trimmedName = Validators.trimName(name)
        
        if (trimmedName.isBlank() || publicKeyPem.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Name and public key are required") }
            return
        }
        
        // Duplicate names are decided by comparing Validators.nameKey of both names, so whatever
        // nameKey folds together counts as the same name.
        val currentContacts = _uiState.value.contacts
        val duplicateName = currentContacts.any { contact ->
            Validators.nameKey(contact.name) == Validators.nameKey(trimmedName)
        }
        
        if (duplicateName) {
            _uiState.update { it.copy(errorMessage = "Contact with this name already exists") }
            return
        }
        
        viewModelScope.launch {
            val newContact = Contact(trimmedName, publicKeyPem)
            // The list is read again inside the coroutine rather than reusing currentContacts, and
            // it is saved before being published; the new contact becomes the selection.
            val updatedContacts = _uiState.value.contacts + newContact
            contactsRepo.save(updatedContacts)
            
            _uiState.update {
                it.copy(
                    contacts = updatedContacts,
                    selectedContactIndex = updatedContacts.lastIndex,
                    errorMessage = null
                )
            }
        }
    }
    
    /**
     * The index is checked at call time, but the removal runs later against whatever list the
     * state holds then.
     */
    fun deleteContact(index: Int) {
        if (index < 0 || index >= _uiState.value.contacts.size) return
        
        viewModelScope.launch {
            val updatedContacts = _uiState.value.contacts.toMutableList().apply {
                removeAt(index)
            }
            contactsRepo.save(updatedContacts)
            
            _uiState.update {
                it.copy(
                    contacts = updatedContacts,
                    selectedContactIndex = when {
                        // Worked cases with [A, B, C] and C selected at 2. Deleting 0 moves the
                        // selection to 1, which is still C. Deleting 2 hits the next-but-one
                        // branch and moves it to lastIndex 1. A selection of -1 stays -1.
                        updatedContacts.isEmpty() -> -1
                        // The selected contact moved up one place.
                        index < it.selectedContactIndex -> it.selectedContactIndex - 1
                        it.selectedContactIndex >= updatedContacts.size -> updatedContacts.lastIndex
                        else -> it.selectedContactIndex
                    }
                )
            }
        }
    }
    
    fun generateOwnerKey(name: String) {
        val trimmedName = Validators.trimName(name)
        if (trimmedName.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Key name is required") }
            return
        }
        // While the stored keys are unreadable, ownerKeys is empty, so saving a new list would
        // replace the stored keys with just the new one.
        if (ownerKeysLoadFailed) {
            _uiState.update { it.copy(errorMessage = "Stored keys could not be loaded") }
            return
        }

        val currentKeys = _uiState.value.ownerKeys
        val duplicateName = currentKeys.any { ownerKey ->
            Validators.nameKey(ownerKey.name) == Validators.nameKey(trimmedName)
        }
        if (duplicateName) {
            _uiState.update { it.copy(errorMessage = "Key with this name already exists") }
            return
        }

        // The algorithm is captured before launching, so a setKeyAlgorithm call during generation
        // does not change this key.
        val algorithm = _uiState.value.keyAlgorithm
        viewModelScope.launch {
            _uiState.update { it.copy(isGeneratingKey = true) }
            
            try {
                // Key generation runs on the Default dispatcher, off the main thread.
                val newOwnerKey = withContext(Dispatchers.Default) {
                    val keyPair = KeyPairUtils.generate(algorithm)
                    OwnerKey(
                        name = trimmedName,
                        publicKeyPem = KeyPairUtils.publicKeyToPem(keyPair),
                        privateKeyPem = KeyPairUtils.privateKeyToPem(keyPair)
                    )
                }
                
                // The key is appended to the list as it stands after generation. The new list is
                // published only once the save succeeds, and a failure thrown there ends in the
                // catch with ownerKeys unchanged.
                val updatedKeys = _uiState.value.ownerKeys + newOwnerKey
                ownerKeysRepo.saveKeys(updatedKeys).getOrThrow()
                
                _uiState.update {
                    it.copy(
                        ownerKeys = updatedKeys,
                        isGeneratingKey = false,
                        errorMessage = null
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isGeneratingKey = false,
                        errorMessage = "Failed to generate key: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * The state changes at once and the algorithm is saved in the background without checking the
     * result. An unsupported choice is replaced by RSA only on the next load.
     */
    fun setKeyAlgorithm(algorithm: KeyAlgorithm) {
        _uiState.update { it.copy(keyAlgorithm = algorithm) }
        viewModelScope.launch {
            ownerKeysRepo.saveKeyAlgorithm(algorithm.id)
        }
    }
    
    /**
     * After a failed key load, ownerKeys is empty, so every index fails this check and nothing is
     * saved.
     */
    fun deleteOwnerKey(index: Int) {
        if (index < 0 || index >= _uiState.value.ownerKeys.size) return
        
        viewModelScope.launch {
            val updatedKeys = _uiState.value.ownerKeys.toMutableList().apply {
                removeAt(index)
            }
            // The save comes first, so on an Error the key stays visible and the stored list and
            // the screen still agree.
            if (ownerKeysRepo.saveKeys(updatedKeys) is Result.Error) {
                _uiState.update { it.copy(errorMessage = "Failed to delete key") }
                return@launch
            }
            
            _uiState.update { it.copy(ownerKeys = updatedKeys) }
        }
    }
    
    fun updateEncryptionInput(input: String) {
        // Editing the input drops the info line, so it never describes output from an earlier
        // input.
        _uiState.update { it.copy(encryptionInput = input, lastOperationInfo = null) }
    }
    
    fun encrypt() {
        // A selection of -1, or one past the end, gives null here and the user is asked to pick a
        // recipient.
        val contact = _uiState.value.contacts.getOrNull(_uiState.value.selectedContactIndex)
        
        if (contact == null) {
            _uiState.update { it.copy(errorMessage = "Please select a recipient") }
            return
        }
        
        val plaintext = _uiState.value.encryptionInput
        if (plaintext.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please enter text to encrypt") }
            return
        }
        
        viewModelScope.launch {
            try {
                val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
                val ciphertextBase64 = encryptor.encryptForRecipient(
                    plaintextBytes,
                    contact.publicKeyPem
                )
                // The encryptor's string output is turned into UTF-8 bytes and Base64-encoded
                // again without line breaks. decrypt removes exactly this outer layer before
                // calling the decryptor.
                val combined = ciphertextBase64.toByteArray(Charsets.UTF_8)
                val ciphertext = Base64.encodeToString(combined, Base64.NO_WRAP)
                
                _uiState.update {
                    it.copy(
                        encryptionOutput = ciphertext,
                        lastOperationInfo = "Encrypted for ${contact.name}",
                        errorMessage = null
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(errorMessage = "Encryption failed: ${e.message}")
                }
            }
        }
    }
    
    fun decrypt() {
        val ownerKeys = _uiState.value.ownerKeys
        
        if (ownerKeys.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Please generate a key first") }
            return
        }
        
        // Decryption reads the same input field as encryption, trimmed so that surrounding
        // whitespace does not break the Base64 decoding.
        val ciphertext = _uiState.value.encryptionInput.trim()
        if (ciphertext.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please enter ciphertext to decrypt") }
            return
        }
        
        viewModelScope.launch {
            val combinedText = try {
                // Malformed Base64 throws here, and the user gets a format message instead of a
                // key mismatch.
                val combinedBytes = Base64.decode(ciphertext, Base64.NO_WRAP)
                String(combinedBytes, Charsets.UTF_8)
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Input must be base64-encoded") }
                return@launch
            }
            
            var plaintextBytes: ByteArray? = null
            var successOwner: OwnerKey? = null
            
            // Try each owner key until one decrypts the message
            for (ownerKey in ownerKeys) {
                // The first key in list order that decrypts without throwing wins. Failures from
                // the other keys are swallowed, so the final message cannot say why each one
                // failed.
                try {
                    plaintextBytes = decryptor.decryptForOwner(
                        combinedText,
                        ownerKey.privateKeyPem
                    )
                    // successOwner is set only after the decryptor returns, so both values are
                    // non-null together or not at all.
                    successOwner = ownerKey
                    break
                } catch (e: Exception) {
                    continue
                }
            }
            
            if (plaintextBytes != null && successOwner != null) {
                val plaintext = String(plaintextBytes, Charsets.UTF_8)
                _uiState.update {
                    it.copy(
                        encryptionOutput = plaintext,
                        lastOperationInfo = "Decrypted for ${successOwner.name}",
                        errorMessage = null
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        errorMessage = "Decryption failed: no matching key for this message"
                    )
                }
            }
        }
    }
    
    /**
     * Only the encryption fields and the inline error are reset; an open error dialog stays as it
     * is.
     */
    fun clearEncryption() {
        _uiState.update {
            it.copy(
                encryptionInput = "",
                encryptionOutput = "",
                lastOperationInfo = null,
                errorMessage = null
            )
        }
    }
    
    /**
     * Closes the dialog and drops its stored retry action, along with the inline message.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null, showErrorDialog = false, errorDialogRetryAction = null) }
    }
    /**
     * Clears only the inline message and leaves any open dialog untouched.
     */
    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }
    
    /**
     * The retry action is kept in the state until clearError removes it; the screen decides when
     * to invoke it.
     */
    fun showError(title: String, message: String, retryAction: (() -> Unit)? = null) {
        _uiState.update {
            it.copy(
                showErrorDialog = true,
                errorDialogTitle = title,
                errorDialogMessage = message,
                errorDialogRetryAction = retryAction
            )
        }
    }
    
    /**
     * Passing null clears the loading message.
     */
    fun setLoadingMessage(message: String?) {
        _uiState.update { it.copy(loadingMessage = message) }
    }
}
