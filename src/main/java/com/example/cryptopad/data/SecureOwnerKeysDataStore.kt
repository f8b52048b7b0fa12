/*
 * Exposes a preferences DataStore named secure_owner_keys on every Context; the top-level delegate
 * keeps one shared instance.
 */
package com.example.cryptopad.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.secureOwnerKeysDataStore: DataStore<Preferences> by preferencesDataStore(name = "secure_owner_keys")
