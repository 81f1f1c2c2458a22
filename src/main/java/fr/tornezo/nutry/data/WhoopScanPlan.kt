package fr.tornezo.nutry.data

/**
 * Résultat d'une demande de recherche du bracelet WHOOP : si la recherche a démarré, et le
 * message à afficher.
 */
data class WhoopScanPlan(
    val started: Boolean,
    val message: String,
)
