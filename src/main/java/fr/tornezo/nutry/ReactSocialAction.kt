/*
 * Sends the given body string as-is through the API's socialAction call.
 */
package fr.tornezo.nutry

class ReactSocialAction(
    private val viewModel: SessionViewModel,
    private val body: String,
) {
    suspend fun run() {
        viewModel.api.socialAction(body)
    }
}
