package fr.tornezo.nutry.data

/** Une routine (nom, description, lignes) réduite à l'affichage. */
data class PlanRoutine(val name: String, val description: String, val lines: List<String>)
