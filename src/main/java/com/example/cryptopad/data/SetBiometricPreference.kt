/*
 * Stores the biometric flag under USE_BIOMETRIC and replaces any earlier value, for callers
 * already holding MutablePreferences.
 */
package com.example.cryptopad.data

import androidx.datastore.preferences.core.MutablePreferences

/** Writes the biometric-unlock preference. */
internal fun MutablePreferences.setBiometricPreference(enabled: Boolean) {
    this[SecureOwnerKeysRepository.USE_BIOMETRIC] = enabled
}
