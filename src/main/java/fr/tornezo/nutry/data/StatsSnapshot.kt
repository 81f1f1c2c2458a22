/*
 * Groups workout totals with record rows and recent-session rows in one immutable value.
 */
package fr.tornezo.nutry.data

data class StatsSnapshot(
    val workoutCount: Int,
    val totalDuration: Int,
    val totalVolume: Double,
    val activeWeeks: Int,
    val records: List<RecordRow>,
    val recent: List<SessionRow>,
)
