/*
 * Writes an already-encoded key-list string under the legacy preference key.
 */
package com.example.cryptopad.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveLegacyKeys(encoded: String) {
    set(SecureOwnerKeysRepository.KEYS_JSON, encoded)
}
