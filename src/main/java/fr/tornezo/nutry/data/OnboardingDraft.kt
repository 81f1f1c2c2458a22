package fr.tornezo.nutry.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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

private val ACTIVITY_LEVELS = setOf("sedentary", "light", "moderate", "active", "very_active")

/** Première erreur de saisie du profil, ou null si tout est valide. */
fun OnboardingDraft.profileIssue(): String? = when {
    // Bounds are inclusive: 18 and 90 pass, 17 fails.
    age !in 18..90 -> "Indiquez un âge entre 18 et 90 ans."
    sex != "male" && sex != "female" -> "Choisissez Homme ou Femme pour l’estimation."
    heightCm !in 120.0..230.0 -> "Indiquez une taille entre 120 et 230 cm."
    weightKg !in 35.0..300.0 -> "Indiquez un poids entre 35 et 300 kg."
    // A null target weight is optional and skips this range check.
    targetWeightKg != null && targetWeightKg !in 35.0..300.0 -> "Le poids visé doit être compris entre 35 et 300 kg."
    activityLevel !in ACTIVITY_LEVELS -> "Choisissez votre niveau d’activité."
    else -> null
}

/** Première erreur de saisie du programme, ou null si tout est valide. */
fun OnboardingDraft.programIssue(): String? = when {
    programPreference != "full_body" && programPreference != "custom" -> "Choisissez un type de programme."
    equipment.isEmpty() -> "Sélectionnez au moins un type de matériel."
    // Only "custom" requires at least three exercises; "full_body" passes with none selected, but
    // the cap of 16 below applies to both.
    programPreference == "custom" && selectedExerciseIds.size < 3 -> "Choisissez entre 3 et 16 exercices."
    selectedExerciseIds.size > 16 -> "Choisissez entre 3 et 16 exercices."
    else -> null
}

/** Première erreur de saisie à l’activation : la photo est obligatoire. */
fun OnboardingDraft.commitIssue(): String? =
    if (avatarUrl.isNullOrBlank()) "Ajoutez une photo de profil avant d’activer votre compte." else null

/**
 * Corps JSON du brouillon ; le champ `commit` n’est ajouté que quand [commit] est vrai.
 * La liste du matériel est triée.
 */
fun OnboardingDraft.toRequestJson(commit: Boolean): String = buildJsonObject {
    put("age", age)
    put("sex", sex)
    put("heightCm", heightCm)
    put("weightKg", weightKg)
    if (targetWeightKg != null) put("targetWeightKg", targetWeightKg)
    put("activityLevel", activityLevel)
    put("primaryGoal", primaryGoal)
    put("experienceLevel", experienceLevel)
    put("weeklyWorkouts", weeklyWorkouts)
    put("programPreference", programPreference)
    // Sorted so the same equipment yields identical JSON whatever the selection order; exercise
    // IDs below keep their order.
    put("equipment", JsonArray(equipment.sorted().map { JsonPrimitive(it) }))
    put("selectedExerciseIds", JsonArray(selectedExerciseIds.map { JsonPrimitive(it) }))
    // When not committing, the key is left out rather than sent as false.
    if (commit) put("commit", true)
}.toString()
