/*
 * Fetches the community snapshot from the API and returns it unchanged.
 */
package fr.tornezo.nutry

import fr.tornezo.nutry.data.CommunitySnapshot

class RefreshCommunitySnapshot(
    private val viewModel: SessionViewModel,
) {
    suspend fun run(): CommunitySnapshot = viewModel.api.community()
}
