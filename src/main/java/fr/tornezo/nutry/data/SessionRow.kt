package fr.tornezo.nutry.data

/** Ligne d'affichage d'une séance d'historique. */
data class SessionRow(val id: String, val kind: String, val name: String, val detail: String)
