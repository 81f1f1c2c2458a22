/*
 * Immutable value for one feed entry, compared by its four string fields.
 */
package fr.tornezo.nutry.data

data class FeedCard(val id: String, val title: String, val subtitle: String, val author: String)
