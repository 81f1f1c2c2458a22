package fr.tornezo.nutry

import fr.tornezo.nutry.data.PlanSnapshot

class OnboardingPlanTrue(
    private val viewModel: SessionViewModel,
) {
    /**
     * Same draft-based request as OnboardingPlanFalse, with the flag set true.
     */
    suspend fun run(): PlanSnapshot = viewModel.api.calculatePlan(viewModel._ui.value.draft, true)
}
