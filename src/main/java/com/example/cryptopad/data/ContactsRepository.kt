package com.example.cryptopad.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.cryptopad.core.Contact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val Context.contactsDataStore by preferencesDataStore(name = "contacts")

/**
 * Stores the contacts as a JSON array of name and publicKeyPem.
 */
class ContactsRepository(private val context: Context) {
    private val CONTACTS_JSON = stringPreferencesKey("contacts_json")

    suspend fun load(): List<Contact> = withContext(Dispatchers.IO) {
        val arr = JSONArray(context.contactsDataStore.data.first()[CONTACTS_JSON] ?: "[]")
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            Contact(obj.optString("name"), obj.optString("publicKeyPem"))
        }
    }

    suspend fun save(contacts: List<Contact>) = withContext(Dispatchers.IO) {
        val arr = JSONArray()
        contacts.forEach { c ->
            arr.put(JSONObject().put("name", c.name).put("publicKeyPem", c.publicKeyPem))
        }
        context.contactsDataStore.edit { it[CONTACTS_JSON] = arr.toString() }
    }
}
