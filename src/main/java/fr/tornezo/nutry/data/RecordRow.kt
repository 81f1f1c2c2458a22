package fr.tornezo.nutry.data

/** Ligne d'affichage d'un record personnel. */
data class RecordRow(val name: String, val detail: String)
