/*
 * Stores the selected key's index, overwriting any earlier stored value.
 */
package com.example.cryptopad.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveSelection(index: Int) {
    set(SecureOwnerKeysRepository.SELECTED_INDEX, index)
}
