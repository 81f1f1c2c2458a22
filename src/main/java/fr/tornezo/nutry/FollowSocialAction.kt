/*
 * Passes the given body string unchanged to the API's socialAction call.
 */
package fr.tornezo.nutry

class FollowSocialAction(
    private val viewModel: SessionViewModel,
    private val body: String,
) {
    suspend fun run() {
        viewModel.api.socialAction(body)
    }
}
