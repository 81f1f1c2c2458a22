/*
 * Describes a community member, with an optional username and follow state.
 */
package fr.tornezo.nutry.data

data class MemberCard(val userId: String, val name: String, val username: String?, val followed: Boolean)
