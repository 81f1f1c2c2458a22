/*
 * Immutable screen state: a phase, an optional error and busy flag, an appearance choice, and data
 * snapshots that stay null until they are set.
 */
package fr.tornezo.nutry

import fr.tornezo.nutry.data.CommunitySnapshot
import fr.tornezo.nutry.data.DashboardSnapshot
import fr.tornezo.nutry.data.MemberCard
import fr.tornezo.nutry.data.OnboardingDraft
import fr.tornezo.nutry.data.StatsSnapshot
import fr.tornezo.nutry.health.HeartSnapshot

/**
 * Every field has a default, so AppUiState() starts in Loading with system appearance and an empty
 * draft.
 */
data class AppUiState(
    val phase: Phase = Phase.Loading,
    val error: String? = null,
    val busy: Boolean = false,
    val appearance: String = "system",
    val dashboard: DashboardSnapshot? = null,
    val community: CommunitySnapshot? = null,
    val memberSearch: List<MemberCard> = emptyList(),
    val stats: StatsSnapshot? = null,
    val draft: OnboardingDraft = OnboardingDraft(),
    val heart: HeartSnapshot? = null,
    val whoopMessage: String? = null,
)
