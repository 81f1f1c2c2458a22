/*
 * Gathers a user's profile, daily nutrition goals beside the matching consumed totals, weekly
 * activity figures and lists of meals, routines and sessions into one immutable value for a
 * dashboard.
 */
package fr.tornezo.nutry.data

data class DashboardSnapshot(
    val name: String,
    val email: String,
    val onboardingCompleted: Int,
    val calorieGoal: Int,
    val proteinGoal: Double,
    val carbsGoal: Double,
    val fatGoal: Double,
    val fiberGoal: Double,
    val waterGoalMl: Int,
    val calories: Double,
    val protein: Double,
    val carbs: Double,
    val fat: Double,
    val fiber: Double,
    val meals: List<MealRow>,
    val weeklyCount: Int,
    val weeklyDuration: Int,
    val routines: List<NamedItem>,
    val workouts: List<SessionRow>,
    val runs: List<OutdoorRow>,
    val rides: List<OutdoorRow>,
    val recentSessions: List<SessionRow>,
    val wearableSource: String?,
    val appearance: String?,
)
