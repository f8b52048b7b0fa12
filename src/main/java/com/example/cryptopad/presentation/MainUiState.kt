package com.example.cryptopad.presentation

import com.example.cryptopad.core.Contact
import com.example.cryptopad.core.KeyAlgorithm
import com.example.cryptopad.core.OwnerKey

/**
 * UI state for the main app screen.
 */
data class MainUiState(
    val currentTab: Tab = Tab.SETTINGS,
    val contacts: List<Contact> = emptyList(),
    val selectedContactIndex: Int = -1,
    val ownerKeys: List<OwnerKey> = emptyList(),
    val keyAlgorithm: KeyAlgorithm = KeyAlgorithm.RSA,
    val isGeneratingKey: Boolean = false,
    val encryptionInput: String = "",
    val encryptionOutput: String = "",
    val lastOperationInfo: String? = null,
    val errorMessage: String? = null,
    val isLoading: Boolean = false,
    val loadingMessage: String? = null,
    val showErrorDialog: Boolean = false,
    val errorDialogTitle: String = "Error",
    val errorDialogMessage: String = "",
    val errorDialogRetryAction: (() -> Unit)? = null
)
