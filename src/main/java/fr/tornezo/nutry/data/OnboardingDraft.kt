package fr.tornezo.nutry.data

/** Onboarding form state. */
data class OnboardingDraft(
    val step: Int = 1,
    val age: Int = 30,
    val sex: String = "male",
    val heightCm: Double = 175.0,
    val weightKg: Double = 75.0,
    val targetWeightKg: Double? = null,
    val activityLevel: String = "moderate",
    val primaryGoal: String = "muscle_gain",
    val experienceLevel: String = "beginner",
    val weeklyWorkouts: Int = 3,
    val programPreference: String = "full_body",
    val equipment: Set<String> = setOf("gym"),
    val selectedExerciseIds: List<String> = emptyList(),
    val avatarUrl: String? = null,
    val exercises: List<ExerciseOption> = emptyList(),
    val search: String = "",
    val plan: PlanSnapshot? = null,
    val loaded: Boolean = false,
)
