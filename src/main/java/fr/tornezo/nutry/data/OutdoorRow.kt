package fr.tornezo.nutry.data

/** Ligne d'affichage d'une activité en plein air. */
data class OutdoorRow(val id: String, val name: String, val detail: String)
