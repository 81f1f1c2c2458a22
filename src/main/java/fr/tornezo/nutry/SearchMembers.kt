/*
 * Searches members with the trimmed query and writes the outcome into the shared UI state; an
 * unauthorized failure signs the session out instead.
 */
package fr.tornezo.nutry

import fr.tornezo.nutry.data.UnauthorizedException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class SearchMembers(
    private val viewModel: SessionViewModel,
    private val query: String,
) {
    suspend fun run() {
        val needle = query.trim()
        // If fewer than two characters remain after trimming, such as " a ", the results are
        // cleared and the API is not called.
        if (needle.length < 2) {
            viewModel._ui.update {
                it.copy(
                    memberSearch = emptyList(),
                )
            }
            return
        }
        try {
            val users = withContext(Dispatchers.IO) { viewModel.api.searchMembers(needle) }

            viewModel._ui.update {
                it.copy(
                    memberSearch = users,
                )
            }
        } catch (error: UnauthorizedException) {
            viewModel.signOutWith(error.message)
        } catch (error: Exception) {
            // memberSearch keeps its previous results here; only the error message changes.
            viewModel._ui.update {
                it.copy(
                    error = error.message,
                )
            }
        }
    }
}
