/*
 * Stores the id as the last-used key algorithm in preferences.
 */
package com.example.cryptopad.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveKeyAlgorithm(id: String) {
    set(SecureOwnerKeysRepository.LAST_KEY_ALGO, id)
}
