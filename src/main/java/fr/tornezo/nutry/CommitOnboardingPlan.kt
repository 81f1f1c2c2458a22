package fr.tornezo.nutry

import fr.tornezo.nutry.data.PlanSnapshot

class CommitOnboardingPlan(
    private val viewModel: SessionViewModel,
) {
    /**
     * Same draft-based request as CalculateOnboardingPlan, with the flag set true.
     */
    suspend fun run(): PlanSnapshot = viewModel.api.calculatePlan(viewModel._ui.value.draft, true)
}
