package fr.tornezo.nutry.data

/** Élément réduit à son identifiant et son nom, comme une routine du tableau de bord. */
data class NamedItem(val id: String, val name: String)
