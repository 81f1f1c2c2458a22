/*
 * Immutable value pairing a user id and name with type and session labels.
 */
package fr.tornezo.nutry.data

data class LiveCard(val userId: String, val name: String, val typeLabel: String, val session: String)
