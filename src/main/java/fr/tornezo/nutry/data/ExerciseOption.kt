/*
 * Holds an exercise's id, name, muscle and equipment strings as one immutable value.
 */
package fr.tornezo.nutry.data

data class ExerciseOption(
    val id: String,
    val name: String,
    val muscle: String,
    val equipment: String,
)
