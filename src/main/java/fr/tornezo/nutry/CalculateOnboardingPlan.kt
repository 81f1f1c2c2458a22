/*
 * Requests a plan from the current UI draft, passing false, and returns the resulting snapshot.
 */
package fr.tornezo.nutry

import fr.tornezo.nutry.data.PlanSnapshot

class CalculateOnboardingPlan(
    private val viewModel: SessionViewModel,
) {
    suspend fun run(): PlanSnapshot = viewModel.api.calculatePlan(viewModel._ui.value.draft, false)
}
