/*
 * Converts the wearable choice with WearablePolicy.toServer and sends the result as the only
 * field, wearableSource, of a JSON profile update.
 */
package fr.tornezo.nutry

import fr.tornezo.nutry.data.WearableChoice
import fr.tornezo.nutry.data.WearablePolicy

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SetWearableUpdate(
    private val viewModel: SessionViewModel,
    private val choice: WearableChoice,
) {
    suspend fun run() {
        val json =
            buildJsonObject {
                put("wearableSource", WearablePolicy.toServer(choice))
            }
        viewModel.api.updateProfile(json.toString())
    }
}
