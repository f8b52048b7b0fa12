/*
 * Persists a list of owner keys and a selected key index in one Preferences DataStore. save
 * encodes the whole list as a single JSON array string and, in the same edit, keeps the stored
 * selection within the new list's bounds. load reads that string back and decodes it.
 * loadSelection and saveSelection read and write the index on its own, with -1 meaning no
 * selection. Every call runs on the IO dispatcher and reads only the store's first emitted
 * snapshot.
 */
package com.example.cryptopad.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.cryptopad.core.OwnerKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val Context.ownerKeysDataStore by preferencesDataStore(name = "owner_keys")

class OwnerKeysRepository(private val context: Context) {
    private val KEYS_JSON = stringPreferencesKey("keys_json")
    private val SELECTED_INDEX = intPreferencesKey("selected_index")

    suspend fun load(): List<OwnerKey> = withContext(Dispatchers.IO) {
        val prefs = context.ownerKeysDataStore.data.first()
        // A store that has never been written has no JSON entry, so it decodes as an empty list.
        val jsonStr = prefs[KEYS_JSON] ?: "[]"
        decode(jsonStr)
    }

    suspend fun save(keys: List<OwnerKey>) = withContext(Dispatchers.IO) {
        val json = encode(keys)
        context.ownerKeysDataStore.edit { prefs ->
            prefs[KEYS_JSON] = json
            // Example with three keys: a stored index of 1 stays 1, while a stored 5 becomes 0. A
            // missing index is read as -1 and also becomes 0. An empty list always stores -1.
            val sel = prefs[SELECTED_INDEX] ?: -1
            prefs[SELECTED_INDEX] = when {
                keys.isEmpty() -> -1
                sel in keys.indices -> sel
                else -> 0
            }
        }
    }

    /** Returns the stored selected key index, or -1 when nothing is selected. */
    suspend fun loadSelection(): Int = withContext(Dispatchers.IO) {
        context.ownerKeysDataStore.data.first()[SELECTED_INDEX] ?: -1
    }

    suspend fun saveSelection(index: Int) = withContext(Dispatchers.IO) {
        context.ownerKeysDataStore.edit { it[SELECTED_INDEX] = index }
    }

    private fun encode(keys: List<OwnerKey>): String {
        val arr = JSONArray()
        keys.forEach { k ->
            val obj = JSONObject()
            obj.put("name", k.name)
            obj.put("publicKeyPem", k.publicKeyPem)
            obj.put("privateKeyPem", k.privateKeyPem)
            arr.put(obj)
        }
        return arr.toString()
    }

    private fun decode(json: String): List<OwnerKey> {
        val arr = JSONArray(json)
        // Entries are decoded in array order, so list positions, and with them the stored index,
        // match the order that save wrote.
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            OwnerKey(
                name = obj.optString("name"),
                publicKeyPem = obj.optString("publicKeyPem"),
                privateKeyPem = obj.optString("privateKeyPem")
            )
        }
    }
}
