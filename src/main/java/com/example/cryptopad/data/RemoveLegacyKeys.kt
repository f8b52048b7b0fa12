/*
 * Deletes the legacy key-list entry from the preferences being edited.
 */
package com.example.cryptopad.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.removeLegacyKeys() {
    remove(SecureOwnerKeysRepository.KEYS_JSON)
}
