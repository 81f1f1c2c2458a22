/*
 * Sends a profile update whose JSON body holds only the appearancePreference field, set to the
 * given value without any checks.
 */
package fr.tornezo.nutry

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SetAppearanceUpdate(
    private val viewModel: SessionViewModel,
    private val value: String,
) {
    suspend fun run() {
        val json =
            buildJsonObject {
                put("appearancePreference", value)
            }
        viewModel.api.updateProfile(json.toString())
    }
}
