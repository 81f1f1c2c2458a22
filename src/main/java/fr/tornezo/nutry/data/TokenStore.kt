/*
 * Keeps the mobile token and an appearance string in the nutry_session Preferences DataStore.
 * Reads suspend for the first current snapshot, and writes go through edit transactions.
 */
package fr.tornezo.nutry.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

internal val Context.nutryStore by preferencesDataStore(name = "nutry_session")

/**
 * Conserve le jeton mobile et le réglage d'apparence dans un Preferences DataStore.
 */
class TokenStore(context: Context) {

    // Uses the application context, so the store does not hold on to an Activity.
    private val dataStore = context.applicationContext.nutryStore

    suspend fun readToken(): String? = dataStore.data.first()[TOKEN]

    suspend fun writeToken(value: String?) {
        dataStore.edit {
            // A null value deletes the key, so readToken then returns null.
            if (value == null) it.remove(TOKEN) else it[TOKEN] = value
        }
    }

    // Returns "system" until writeAppearance has stored a value.
    suspend fun readAppearance(): String = dataStore.data.first()[APPEARANCE] ?: "system"

    suspend fun writeAppearance(value: String) {
        dataStore.edit { it[APPEARANCE] = value }
    }

    private companion object {
        val TOKEN = stringPreferencesKey("mobile_token")
        val APPEARANCE = stringPreferencesKey("appearance")
    }
}
