/*
 * Stores the keystore flag under USE_KEYSTORE and replaces any earlier value, for callers already
 * holding MutablePreferences.
 */
package com.example.cryptopad.data

import androidx.datastore.preferences.core.MutablePreferences

/** Writes the keystore-encryption preference. */
internal fun MutablePreferences.setKeystoreEncryptionPreference(enabled: Boolean) {
    this[SecureOwnerKeysRepository.USE_KEYSTORE] = enabled
}
