/*
 * Turns raw JSON response text into the app's snapshot and row types. Each public parse function
 * parses the text with NutryJson and requires an object root through asObject. It then reads
 * fields through extension helpers that accept a null receiver and return null or an empty list
 * instead of throwing, so a missing or mistyped field takes its default. Only a non-object root, a
 * token without the "nutry_" prefix, or an upload URL outside "/api/files/" raise NutryException.
 * The shared formatters formatDuration, formatDistance and kindLabel build the display strings
 * used by several snapshots.
 */
package fr.tornezo.nutry.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * isLenient lets parseToJsonElement accept relaxed syntax such as unquoted strings.
 * ignoreUnknownKeys only matters if this instance is used for typed decoding.
 */
val NutryJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * A missing or blank token becomes "" and so fails the prefix check. onboardingRequired is true
 * only when flexBool yields true; an absent or unreadable value gives false.
 */
fun parseMobileSession(raw: String): MobileSession {
    val root = asObject(NutryJson.parseToJsonElement(raw))
    val token = root.flex("token").orEmpty()
    if (!token.startsWith("nutry_")) throw NutryException("La connexion a échoué.")
    return MobileSession(
        token = token,
        name = root.flex("name").orEmpty(),
        email = root.flex("email").orEmpty(),
        onboardingRequired = root["onboardingRequired"].flexBool() == true,
    )
}

/**
 * Every section is optional: child returns null for a missing object, the nullable-receiver
 * helpers then return null, and each field falls back to its literal default.
 */
fun parseDashboard(raw: String): DashboardSnapshot {
    val root = asObject(NutryJson.parseToJsonElement(raw))
    val user = root.child("user")
    val profile = root.child("profile")
    val nutrition = root.child("nutrition")
    val totals = nutrition?.child("totals")
    val weekly = root.child("weekly")

    // A meal id falls back to the name, then to "". Two meals with neither id nor name therefore
    // share the id "".
    val meals = nutrition.array("meals").map { meal ->
        MealRow(
            id = meal.flex("id") ?: meal.flex("name").orEmpty(),
            name = meal.flex("name") ?: "Repas",
            calories = meal.flexDouble("calories") ?: 0.0,
        )
    }
    // Recent workouts are always tagged "muscy". The detail is only the duration, e.g. 3725
    // seconds gives "1 h 2 min".
    val workouts = root.array("recentWorkouts").map { workout ->
        SessionRow(
            id = workout.flex("id").orEmpty(),
            kind = "muscy",
            name = workout.flex("name") ?: "Séance Muscy",
            detail = formatDuration(workout.flexInt("duration_seconds") ?: 0),
        )
    }
    // outdoor("Course") returns a mapping lambda, so runs and rides share one row builder and
    // differ only in their default name.
    val runs = root.array("recentRuns").map(outdoor("Course"))
    val rides = root.array("recentRides").map(outdoor("Sortie"))
    // Kind defaults to "muscy". The detail is always the kind label, and the name falls back to
    // that same label.
    val recent = root.array("recentSessions").map { session ->
        val kind = session.flex("kind") ?: "muscy"
        SessionRow(
            id = session.flex("id").orEmpty(),
            kind = kind,
            name = session.flex("name") ?: kindLabel(kind),
            detail = kindLabel(kind),
        )
    }

    // The display name prefers profile display_name, then user name, then "Athlète". When the
    // server sends no recentSessions, the list is rebuilt from workouts, then runs tagged
    // "coursy", then rides tagged "vely", and cut to three. With three or more workouts, no run or
    // ride appears.
    return DashboardSnapshot(
        name = profile.flex("display_name") ?: user.flex("name") ?: "Athlète",
        email = user.flex("email").orEmpty(),
        onboardingCompleted = profile.flexInt("onboarding_completed") ?: 0,
        calorieGoal = profile.flexInt("calorie_goal") ?: 0,
        proteinGoal = profile.flexDouble("protein_goal") ?: 0.0,
        carbsGoal = profile.flexDouble("carbs_goal") ?: 0.0,
        fatGoal = profile.flexDouble("fat_goal") ?: 0.0,
        fiberGoal = profile.flexDouble("fiber_goal") ?: 0.0,
        waterGoalMl = profile.flexInt("water_goal_ml") ?: 0,
        calories = totals.flexDouble("calories") ?: 0.0,
        protein = totals.flexDouble("protein") ?: 0.0,
        carbs = totals.flexDouble("carbs") ?: 0.0,
        fat = totals.flexDouble("fat") ?: 0.0,
        fiber = totals.flexDouble("fiber") ?: 0.0,
        meals = meals,
        weeklyCount = weekly.flexInt("count") ?: 0,
        weeklyDuration = weekly.flexInt("duration") ?: 0,
        routines = root.array("routines").map { NamedItem(it.flex("id").orEmpty(), it.flex("name") ?: "Routine") },
        workouts = workouts,
        runs = runs,
        rides = rides,
        recentSessions = recent.ifEmpty {
            (workouts + runs.map { SessionRow(it.id, "coursy", it.name, it.detail) } + rides.map { SessionRow(it.id, "vely", it.name, it.detail) })
                .take(3)
        },
        wearableSource = profile.flex("wearable_source"),
        appearance = profile.flex("appearance_preference"),
    )
}

fun parseCommunity(raw: String): CommunitySnapshot {
    val root = asObject(NutryJson.parseToJsonElement(raw))
    // A live card's session falls back to the kind label. A workout subtitle joins the duration
    // and the reaction count with " · ", and listOfNotNull drops the count when absent, e.g. 90 s
    // and 4 gives "1 min · 4 réactions". Meal calories are truncated, so 249.9 shows "249 kcal".
    return CommunitySnapshot(
        live = root.array("liveActivities").map { live ->
            val kind = live.flex("live_activity_type") ?: "muscy"
            LiveCard(
                userId = live.flex("user_id").orEmpty(),
                name = live.flex("display_name") ?: "Membre",
                typeLabel = kindLabel(kind),
                session = live.flex("session_name") ?: kindLabel(kind),
            )
        },
        workouts = root.array("feed").map { workout ->
            FeedCard(
                id = workout.flex("id").orEmpty(),
                title = workout.flex("name") ?: "Séance",
                subtitle = listOfNotNull(
                    formatDuration(workout.flexInt("duration_seconds") ?: 0),
                    workout.flexInt("reaction_count")?.let { "$it réactions" },
                ).joinToString(" · "),
                author = workout.flex("display_name") ?: "Membre",
            )
        },
        meals = root.array("meals").map { meal ->
            FeedCard(
                id = meal.flex("id").orEmpty(),
                title = meal.flex("name") ?: "Repas",
                subtitle = "${(meal.flexDouble("calories") ?: 0.0).toInt()} kcal",
                author = meal.flex("display_name") ?: "Membre",
            )
        },
        runs = root.array("runs").map(card("Course")),
        rides = root.array("rides").map(card("Sortie")),
        members = root.array("newMembers").map(::member),
    )
}

/**
 * Entries of "users" that are not objects are skipped by array before member runs.
 */
fun parseMembers(raw: String): List<MemberCard> =
    asObject(NutryJson.parseToJsonElement(raw)).array("users").map(::member)

/**
 * Each summary value is looked up by camelCase key first, then snake_case. Records and workouts
 * are cut to eight before mapping. The record detail uses French decimals, e.g. weight 82.5, reps
 * 5, 1RM 96.0 gives "82,5 kg × 5 · 1RM 96,0". Workout volume is truncated to whole kilograms.
 */
fun parseStats(raw: String): StatsSnapshot {
    val root = asObject(NutryJson.parseToJsonElement(raw))
    val summary = root.child("summary")
    return StatsSnapshot(
        workoutCount = summary.flexInt("workoutCount") ?: summary.flexInt("workout_count") ?: 0,
        totalDuration = summary.flexInt("totalDuration") ?: summary.flexInt("total_duration") ?: 0,
        totalVolume = summary.flexDouble("totalVolume") ?: summary.flexDouble("total_volume") ?: 0.0,
        activeWeeks = summary.flexInt("activeWeeks") ?: summary.flexInt("active_weeks") ?: 0,
        records = root.array("records").take(8).map { record ->
            RecordRow(
                name = record.flex("name") ?: "Exercice",
                detail = "%.1f kg × %d · 1RM %.1f".format(
                    java.util.Locale.FRANCE,
                    record.flexDouble("weight") ?: 0.0,
                    record.flexInt("reps") ?: 0,
                    record.flexDouble("estimated1RM") ?: record.flexDouble("estimated_1rm") ?: 0.0,
                ),
            )
        },
        recent = root.array("workouts").take(8).map { workout ->
            SessionRow(
                id = workout.flex("id").orEmpty(),
                kind = "muscy",
                name = workout.flex("name") ?: "Séance",
                detail = "${formatDuration(workout.flexInt("duration_seconds") ?: 0)} · ${(workout.flexDouble("volume") ?: 0.0).toInt()} kg",
            )
        },
    )
}

/**
 * Profile fields keep null when absent instead of taking defaults, so an unset value stays
 * distinct from zero. Exercises without an id are dropped through return@mapNotNull null.
 */
fun parseOnboardingBootstrap(raw: String): OnboardingBootstrap {
    val root = asObject(NutryJson.parseToJsonElement(raw))
    val profile = root.child("profile")
    return OnboardingBootstrap(
        avatarUrl = profile.flex("avatar_url"),
        age = profile.flexInt("age"),
        sex = profile.flex("sex"),
        heightCm = profile.flexDouble("height_cm"),
        weightKg = profile.flexDouble("weight_kg"),
        activityLevel = profile.flex("activity_level"),
        primaryGoal = profile.flex("primary_goal"),
        experienceLevel = profile.flex("experience_level"),
        exercises = root.array("exercises").mapNotNull { exercise ->
            ExerciseOption(
                id = exercise.flex("id") ?: return@mapNotNull null,
                name = exercise.flex("name") ?: "Exercice",
                muscle = exercise.flex("primary_muscle").orEmpty(),
                equipment = exercise.flex("equipment").orEmpty(),
            )
        },
    )
}

/**
 * Without a "recommendation" object, the root itself is read as the recommendation, so both
 * wrapped and flat responses parse. Values are truncated by flexInt, e.g. 2450.7 gives 2450. Each
 * routine line counts only object entries of "sets", e.g. "Squat · 4 séries".
 */
fun parsePlan(raw: String): PlanSnapshot {
    val root = asObject(NutryJson.parseToJsonElement(raw))
    val recommendation = root.child("recommendation") ?: root
    val nutrition = recommendation.child("nutrition")
    return PlanSnapshot(
        calories = nutrition.flexInt("calories") ?: 0,
        tdee = recommendation.flexInt("tdee") ?: 0,
        protein = nutrition.flexInt("protein") ?: 0,
        carbs = nutrition.flexInt("carbs") ?: 0,
        fat = nutrition.flexInt("fat") ?: 0,
        fiber = nutrition.flexInt("fiber") ?: 0,
        waterMl = nutrition.flexInt("waterMl") ?: nutrition.flexInt("water_ml") ?: 0,
        rationale = recommendation.strings("rationale"),
        disclaimer = recommendation.flex("disclaimer").orEmpty(),
        routines = recommendation.array("routines").map { routine ->
            PlanRoutine(
                name = routine.flex("name") ?: "Routine",
                description = routine.flex("description").orEmpty(),
                lines = routine.array("exercises").map { exercise ->
                    "${exercise.flex("name") ?: "Exercice"} · ${exercise.array("sets").size} séries"
                },
            )
        },
    )
}

/**
 * Only a relative path under "/api/files/" is accepted. A missing url becomes "" and throws.
 */
fun parseUploadedUrl(raw: String): String {
    val url = asObject(NutryJson.parseToJsonElement(raw)).flex("url").orEmpty()
    if (!url.startsWith("/api/files/")) throw NutryException("L’image n’a pas pu être enregistrée.")
    return url
}

/**
 * Any kind other than "coursy" or "vely", including "", maps to "Muscy".
 */
fun kindLabel(kind: String): String = when (kind) {
    "coursy" -> "Coursy"
    "vely" -> "Vely"
    else -> "Muscy"
}
/**
 * Zero or negative gives "0 min". Hours appear only from 3600 up, and leftover seconds are
 * dropped: 59 gives "0 min", 7200 gives "2 h 0 min", 3725 gives "1 h 2 min".
 */
fun formatDuration(seconds: Int): String = if (seconds <= 0) "0 min" else "${if (seconds >= 3600) "${seconds / 3600} h " else ""}${(seconds % 3600) / 60} min"

/**
 * The detail is distance plus duration, e.g. 5230 m and 1710 s give "5,23 km · 28 min".
 */
private fun outdoor(prefix: String) = { item: JsonObject ->
    OutdoorRow(
        item.flex("id").orEmpty(),
        item.flex("name") ?: prefix,
        "${formatDistance(item.flexDouble("distance_meters") ?: 0.0)} · ${formatDuration(item.flexInt("duration_seconds") ?: 0)}",
    )
}

/**
 * This builds the same detail as outdoor, and adds the author with "Membre" as the fallback.
 */
private fun card(prefix: String) = { item: JsonObject ->
    FeedCard(
        item.flex("id").orEmpty(),
        item.flex("name") ?: prefix,
        "${formatDistance(item.flexDouble("distance_meters") ?: 0.0)} · ${formatDuration(item.flexInt("duration_seconds") ?: 0)}",
        item.flex("display_name") ?: "Membre",
    )
}

/**
 * The second check catches values flexBool cannot read. For example, "1.0" is neither boolean,
 * int, "1" nor "true", but flexInt turns it into 1.
 */
private fun member(item: JsonObject): MemberCard = MemberCard(
    userId = item.flex("user_id").orEmpty(),
    name = item.flex("display_name") ?: "Membre",
    username = item.flex("username"),
    followed = item["followed"].flexBool() == true || item.flexInt("followed") == 1,
)

/**
 * Meters become kilometers with two decimals and a French comma, e.g. 1234.0 gives "1,23 km".
 */
fun formatDistance(meters: Double): String =
    "%.2f km".format(java.util.Locale.FRANCE, meters / 1000.0)

/**
 * A root that is an array, a primitive or null is rejected with a generic invalid-response error.
 */
private fun asObject(element: JsonElement): JsonObject =
    element as? JsonObject ?: throw NutryException("Réponse du serveur invalide.")

/**
 * Each helper here accepts a null receiver, so chains over missing sections simply yield null or
 * an empty list. array silently drops entries that are not objects.
 */
private fun JsonObject?.child(key: String): JsonObject? = this?.get(key) as? JsonObject
private fun JsonObject?.array(key: String): List<JsonObject> =
    (this?.get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
/**
 * Numbers and booleans become their text. Blank strings and nested values are dropped.
 */
private fun JsonObject?.strings(key: String): List<String> =
    (this?.get(key) as? JsonArray)?.mapNotNull { it.flexText() }.orEmpty()
private fun JsonObject?.flex(key: String): String? = this?.get(key).flexText()
private fun JsonObject?.flexInt(key: String): Int? = this?.get(key).flexInt()
private fun JsonObject?.flexDouble(key: String): Double? = this?.get(key).flexDouble()

/**
 * Blank text counts as absent, so the "?:" defaults apply to "" and "   " as well as to a missing
 * key. A number yields its literal text, e.g. 42 gives "42".
 */
private fun JsonElement?.flexText(): String? {
    val value = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    return value?.takeIf { it.isNotBlank() }
}
/**
 * Both JSON numbers and numeric strings such as "12.5" give a value. Objects, arrays, null and
 * non-numeric text give null.
 */
private fun JsonElement?.flexDouble(): Double? {
    val primitive = this as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    return primitive.doubleOrNull ?: primitive.contentOrNull?.toDoubleOrNull()
}
/**
 * The value is truncated toward zero, e.g. 2.9 gives 2 and -1.5 gives -1. A fractional string like
 * "3.7" therefore gives 3 where a plain int parse would fail.
 */
private fun JsonElement?.flexInt(): Int? = flexDouble()?.toInt()
/**
 * Checks run in order: a JSON boolean, then any integer where nonzero means true (2 gives true),
 * then case-insensitive text such as "TRUE" or "0". Anything else, e.g. "yes" or 1.5, gives null.
 */
private fun JsonElement?.flexBool(): Boolean? {
    val primitive = this as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    primitive.booleanOrNull?.let { return it }
    primitive.intOrNull?.let { return it != 0 }
    return when (primitive.contentOrNull?.lowercase()) {
        "1", "true" -> true
        "0", "false" -> false
        else -> null
    }
}
