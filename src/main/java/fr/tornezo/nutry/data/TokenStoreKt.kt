@file:JvmName("TokenStoreKt")

package fr.tornezo.nutry.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared DataStore per process for the "nutry_session" file.
 */
internal val Context.nutryStore by preferencesDataStore(name = "nutry_session")
