/*
 * Fetches the stats snapshot from the API and returns it unchanged.
 */
package fr.tornezo.nutry

import fr.tornezo.nutry.data.StatsSnapshot

class RefreshStatsSnapshot(
    private val viewModel: SessionViewModel,
) {
    suspend fun run(): StatsSnapshot = viewModel.api.stats()
}
