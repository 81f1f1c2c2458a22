/*
 * Immutable value holding one meal's identifier, name and calorie count.
 */
package fr.tornezo.nutry.data

data class MealRow(val id: String, val name: String, val calories: Double)
