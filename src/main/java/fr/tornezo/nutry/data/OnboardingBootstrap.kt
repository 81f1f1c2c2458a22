package fr.tornezo.nutry.data

/**
 * Initial values for the onboarding form; a profile field is null when it is not known.
 */
data class OnboardingBootstrap(
    val avatarUrl: String?,
    val age: Int?,
    val sex: String?,
    val heightCm: Double?,
    val weightKg: Double?,
    val activityLevel: String?,
    val primaryGoal: String?,
    val experienceLevel: String?,
    val exercises: List<ExerciseOption>,
)
