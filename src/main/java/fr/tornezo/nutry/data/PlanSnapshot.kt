package fr.tornezo.nutry.data

/** Aperçu du programme réduit à ce que l'app affiche. */
data class PlanSnapshot(
    val calories: Int,
    val tdee: Int,
    val protein: Int,
    val carbs: Int,
    val fat: Int,
    val fiber: Int,
    val waterMl: Int,
    val rationale: List<String>,
    val disclaimer: String,
    val routines: List<PlanRoutine>,
)
