/*
 * Result of one read; null fields mean no data, and status always explains.
 */
package fr.tornezo.nutry.health

data class HeartSnapshot(
    val beatsPerMinute: Long?,
    val resting: Long?,
    val stepsToday: Long?,
    val status: String,
)
