/*
 * Stand-in for Nutry's server, which can't be had here (see README). The JDK's HTTP server on this
 * machine's loopback answers the calls that NutryApi makes, computing each answer from what it holds:
 * accounts, tokens, profiles, plans, uploads, follows and reactions in memory; meals, workouts with
 * their sets, runs, rides, live activities and other members from a seed file whose path is the
 * system property nutry.seed (default stubs/seed.json).
 */
package fr.tornezo.nutry.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.temporal.IsoFields
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class NutryStubServer(seed: Path = Path.of(System.getProperty("nutry.seed") ?: "stubs/seed.json")) {
    private class User(val id: String, val email: String, val password: String, val name: String, val username: String?, val profile: MutableMap<String, JsonElement>, var routines: List<JsonObject>)
    private class Failure(val code: Int, message: String) : Exception(message)

    private val data = Json.parseToJsonElement(Files.readString(seed)).jsonObject
    private fun seeded(key: String) = data[key]?.jsonArray?.map { it.jsonObject }.orEmpty().sortedBy { it.num("days_ago") ?: 0.0 }
    private val exercises = seeded("exercises")
    private val meals = seeded("meals")
    private val workouts = seeded("workouts")
    private val runs = seeded("runs")
    private val rides = seeded("rides")
    private val users = seeded("users").map { User(it.str("id")!!, it.str("email")!!, it.str("password")!!, it.str("name")!!, it.str("username"), it["profile"]!!.jsonObject.toMutableMap(), it["routines"]?.jsonArray?.map { r -> r.jsonObject }.orEmpty()) }.toMutableList()
    private val tokens = mutableMapOf<String, String>()
    private val files = mutableMapOf<String, ByteArray>()
    private val follows = data["follows"]?.jsonArray?.map { it.jsonArray[0].text() to it.jsonArray[1].text() }.orEmpty().toMutableSet()
    private val reactions = seeded("reactions").map { Triple(it.str("workout")!!, it.str("user")!!, it.str("emoji")!!) }.toMutableSet()

    /** Listens on the loopback address (0: any free port) and returns the port. */
    fun start(port: Int): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        http.start()
        return http.address.port
    }

    /** Ends a session as its expiry would: the token then answers 401. */
    fun expire(token: String) = synchronized(this) { tokens -= token }

    private fun answer(exchange: HttpExchange) {
        val (code, body) = try { 200 to route(exchange) } catch (e: Failure) { e.code to obj("error" to e.message) } catch (e: Exception) { 400 to obj("error" to "Requête invalide.") }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JsonObject {
        val path = exchange.requestURI.path
        val raw = exchange.requestBody.readBytes()
        fun body() = Json.parseToJsonElement(String(raw)).jsonObject
        if (path == "/api/mobile/session" && exchange.requestMethod == "POST") return session(body())
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me = users.firstOrNull { it.id == tokens[token] } ?: throw Failure(401, "Votre session a expiré. Reconnectez-vous.")
        val search = exchange.requestURI.rawQuery?.split("&")?.firstOrNull { it.startsWith("search=") }?.let { URLDecoder.decode(it.removePrefix("search="), "UTF-8") }
        return when ("${exchange.requestMethod} $path") {
            "GET /api/v1/dashboard" -> dashboard(me)
            "GET /api/v1/onboarding" -> obj("profile" to JsonObject(me.profile), "exercises" to exercises)
            "POST /api/v1/onboarding" -> plan(me, body())
            "POST /api/v1/upload" -> upload(exchange.requestHeaders.getFirst("Content-Type").orEmpty(), raw)
            "PUT /api/v1/profile" -> profile(me, body())
            "GET /api/v1/social" -> if (search == null) social(me) else members(me, search)
            "POST /api/v1/social" -> action(me, body())
            "GET /api/v1/stats" -> stats(me)
            else -> throw Failure(404, "Adresse inconnue.")
        }
    }

    private fun session(body: JsonObject): JsonObject {
        val email = body.str("email")?.trim()?.lowercase().orEmpty()
        val password = body.str("password").orEmpty()
        val user = if (body.str("mode") == "register") {
            val name = body.str("name")?.trim().orEmpty()
            if (users.any { it.email == email }) throw Failure(409, "Un compte existe déjà avec cette adresse e-mail.")
            if (name.length < 2 || "@" !in email || password.length < 8 || password != body.str("confirm")) throw Failure(400, "Vérifiez le nom, l’e-mail et le mot de passe.")
            User("u-${UUID.randomUUID()}", email, password, name, null, mutableMapOf("onboarding_completed" to JsonPrimitive(0)), emptyList()).also { users += it }
        } else {
            users.firstOrNull { it.email == email && it.password == password } ?: throw Failure(401, "E-mail ou mot de passe incorrect.")
        }
        val token = "nutry_" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        return obj("token" to token, "name" to user.name, "email" to user.email, "onboardingRequired" to (user.profile["onboarding_completed"]?.num() != 1.0))
    }

    private fun dashboard(me: User): JsonObject {
        val today = meals.filter { it.str("user") == me.id && it.num("days_ago") == 0.0 }
        val mine = listOf("muscy" to workouts, "coursy" to runs, "vely" to rides).flatMap { (kind, list) -> list.filter { it.str("user") == me.id }.map { it.with("kind" to kind) } }.sortedBy { it.num("days_ago") }
        val week = mine.filter { (it.num("days_ago") ?: 0.0) < 7 }
        return obj(
            "user" to obj("name" to me.name, "email" to me.email),
            "profile" to JsonObject(me.profile + ("display_name" to JsonPrimitive(me.name))),
            "nutrition" to obj("meals" to today, "totals" to JsonObject(listOf("calories", "protein", "carbs", "fat", "fiber").associateWith { key -> JsonPrimitive(today.sumOf { it.num(key) ?: 0.0 }) })),
            "weekly" to obj("count" to week.size, "duration" to week.sumOf { it.num("duration_seconds") ?: 0.0 }.toInt()),
            "routines" to me.routines,
            "recentWorkouts" to mine.filter { it.str("kind") == "muscy" }.take(5),
            "recentRuns" to mine.filter { it.str("kind") == "coursy" }.take(5),
            "recentRides" to mine.filter { it.str("kind") == "vely" }.take(5),
            "recentSessions" to mine.take(5),
        )
    }

    /** Energy need (Mifflin-St Jeor × activity) adjusted for the goal, macros and routines; saved when committed. */
    private fun plan(me: User, draft: JsonObject): JsonObject {
        val age = draft.num("age"); val height = draft.num("heightCm"); val weight = draft.num("weightKg")
        if (age == null || height == null || weight == null) throw Failure(400, "Profil incomplet.")
        val activity = mapOf("sedentary" to 1.2, "light" to 1.375, "moderate" to 1.55, "active" to 1.725, "very_active" to 1.9)[draft.str("activityLevel")] ?: throw Failure(400, "Niveau d’activité inconnu.")
        val goal = draft.str("primaryGoal")
        val (goalFactor, proteinPerKg, goalText) = when (goal) {
            "fat_loss" -> Triple(0.8, 2.2, "Déficit de 20 % pour perdre du gras sans sacrifier le muscle.")
            "muscle_gain" -> Triple(1.1, 2.0, "Surplus de 10 % pour soutenir la prise de muscle.")
            "recomposition" -> Triple(0.9, 2.0, "Léger déficit de 10 % avec beaucoup de protéines pour se recomposer.")
            else -> Triple(1.0, 1.6, "Apport égal à la dépense pour stabiliser le poids.")
        }
        val tdee = ((10 * weight + 6.25 * height - 5 * age + if (draft.str("sex") == "male") 5 else -161) * activity).roundToInt()
        val calories = (tdee * goalFactor).roundToInt()
        val protein = (weight * proteinPerKg).roundToInt()
        val fat = (calories * 0.25 / 9).roundToInt()
        val carbs = ((calories - protein * 4 - fat * 9) / 4.0).roundToInt().coerceAtLeast(0)
        val equipment = draft["equipment"]?.jsonArray?.map { it.text() }.orEmpty()
        val custom = draft.str("programPreference") == "custom"
        val chosen = if (custom) draft["selectedExerciseIds"]?.jsonArray?.mapNotNull { id -> exercises.firstOrNull { it.str("id") == id.text() } }.orEmpty() else exercises.filter { it.str("equipment") in equipment }
        val (sets, reps) = when (draft.str("experienceLevel")) { "advanced" -> 5 to 6; "intermediate" -> 4 to 8; else -> 3 to 10 }
        val groups = if (custom) listOf("Ma routine" to chosen) else (0 until (draft.num("weeklyWorkouts") ?: 3.0).toInt().coerceIn(2, 3)).map { i -> "Full body ${'A' + i}" to (chosen.drop(i) + chosen.take(i)).take(4) }
        val routines = groups.map { (name, list) -> obj("name" to name, "description" to "${list.size} exercices · $sets séries de $reps répétitions", "exercises" to list.map { obj("name" to it.str("name"), "sets" to List(sets) { obj("reps" to reps) }) }) }
        val nutrition = obj("calories" to calories, "protein" to protein, "carbs" to carbs, "fat" to fat, "fiber" to (calories * 14 / 1000.0).roundToInt(), "waterMl" to (weight * 35).roundToInt())
        if (draft["commit"]?.jsonPrimitiveOrNull()?.booleanOrNull == true) {
            listOf("age" to "age", "sex" to "sex", "height_cm" to "heightCm", "weight_kg" to "weightKg", "activity_level" to "activityLevel", "primary_goal" to "primaryGoal", "experience_level" to "experienceLevel").forEach { (key, from) -> draft[from]?.let { me.profile[key] = it } }
            listOf("calorie_goal" to "calories", "protein_goal" to "protein", "carbs_goal" to "carbs", "fat_goal" to "fat", "fiber_goal" to "fiber", "water_goal_ml" to "waterMl").forEach { (key, from) -> me.profile[key] = nutrition[from]!! }
            me.profile["onboarding_completed"] = JsonPrimitive(1)
            me.routines = groups.mapIndexed { i, (name, _) -> obj("id" to "${me.id}-routine-$i", "name" to name) }
        }
        return obj("recommendation" to obj(
            "tdee" to tdee, "nutrition" to nutrition, "routines" to routines,
            "rationale" to listOf("Dépense estimée : $tdee kcal par jour (Mifflin-St Jeor × activité).", goalText, "Protéines : $proteinPerKg g par kg de poids corporel."),
            "disclaimer" to "Estimation indicative, qui ne remplace pas l’avis d’un professionnel de santé.",
        ))
    }

    /** Keeps the multipart part `file` in memory when it is a non-empty image. */
    private fun upload(contentType: String, raw: ByteArray): JsonObject {
        val text = String(raw, Charsets.ISO_8859_1)
        val boundary = "--" + contentType.substringAfter("boundary=").trim('"')
        val part = text.split(boundary).firstOrNull { "name=\"file\"" in it.substringBefore("\r\n\r\n") } ?: throw Failure(400, "Aucun fichier reçu.")
        val type = Regex("(?i)content-type:\\s*(\\S+)").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1).orEmpty()
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (!type.startsWith("image/")) throw Failure(415, "Seules les images sont acceptées.")
        if (bytes.isEmpty()) throw Failure(400, "Le fichier est vide.")
        val name = "${UUID.randomUUID()}.${type.substringAfter("/")}"
        files[name] = bytes
        return obj("url" to "/api/files/$name")
    }

    private fun profile(me: User, body: JsonObject): JsonObject {
        body.str("appearancePreference")?.let { if (it !in setOf("system", "light", "dark")) throw Failure(400, "Apparence inconnue."); me.profile["appearance_preference"] = JsonPrimitive(it) }
        body.str("wearableSource")?.let { if (it !in setOf("appleWatch", "whoop")) throw Failure(400, "Source inconnue."); me.profile["wearable_source"] = JsonPrimitive(it) }
        body.str("avatarUrl")?.let { if (it.removePrefix("/api/files/") !in files) throw Failure(400, "Image inconnue."); me.profile["avatar_url"] = JsonPrimitive(it) }
        return obj("profile" to JsonObject(me.profile))
    }

    private fun social(me: User): JsonObject {
        fun others(list: List<JsonObject>) = list.filter { it.str("user") != me.id }.map { it.with("display_name" to nameOf(it.str("user"))) }
        return obj(
            "liveActivities" to seeded("live").map { obj("user_id" to it.str("user"), "display_name" to nameOf(it.str("user")), "live_activity_type" to it.str("type"), "session_name" to it.str("session_name")) },
            "feed" to others(workouts).map { w -> w.with("reaction_count" to reactions.count { it.first == w.str("id") }) },
            "meals" to others(meals), "runs" to others(runs), "rides" to others(rides),
            "newMembers" to users.filter { it !== me }.reversed().map { member(me, it) },
        )
    }

    private fun members(me: User, query: String): JsonObject {
        val needle = query.trim()
        if (needle.length < 2) throw Failure(400, "Saisissez au moins 2 caractères.")
        return obj("users" to users.filter { it !== me && listOfNotNull(it.name, it.username).any { text -> text.contains(needle, ignoreCase = true) } }.map { member(me, it) })
    }

    private fun action(me: User, body: JsonObject): JsonObject = when (body.str("action")) {
        "follow" -> {
            val other = users.firstOrNull { it.id == body.str("userId") && it !== me } ?: throw Failure(404, "Membre introuvable.")
            if (body["follow"]?.jsonPrimitiveOrNull()?.booleanOrNull == true) follows += me.id to other.id else follows -= me.id to other.id
            member(me, other)
        }
        "react" -> {
            val id = workouts.firstOrNull { it.str("id") == body.str("workoutId") }?.str("id") ?: throw Failure(404, "Séance introuvable.")
            reactions += Triple(id, me.id, body.str("emoji") ?: "💪")
            obj("reaction_count" to reactions.count { it.first == id })
        }
        else -> throw Failure(400, "Action inconnue.")
    }

    /** Counts, volume (weight × reps), active ISO weeks and the best set of each exercise by estimated 1RM (Epley). */
    private fun stats(me: User): JsonObject {
        val mine = workouts.filter { it.str("user") == me.id }
        fun sets(w: JsonObject) = w["sets"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        fun volume(w: JsonObject) = sets(w).sumOf { (it.num("weight") ?: 0.0) * (it.num("reps") ?: 0.0) }
        fun oneRm(set: JsonObject) = (set.num("weight") ?: 0.0) * (1 + (set.num("reps") ?: 0.0) / 30)
        val best = mine.flatMap(::sets).groupBy { it.str("exercise") }.values.map { it.maxBy(::oneRm) }.sortedByDescending(::oneRm)
        val weeks = mine.map { LocalDate.now().minusDays((it.num("days_ago") ?: 0.0).toLong()) }.map { it.get(IsoFields.WEEK_BASED_YEAR) to it.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) }.toSet()
        return obj(
            "summary" to obj("workoutCount" to mine.size, "totalDuration" to mine.sumOf { it.num("duration_seconds") ?: 0.0 }.toInt(), "totalVolume" to mine.sumOf(::volume), "activeWeeks" to weeks.size),
            "records" to best.map { set -> obj("name" to exercises.firstOrNull { it.str("id") == set.str("exercise") }?.str("name"), "weight" to set.num("weight"), "reps" to set.num("reps")?.toInt(), "estimated1RM" to (oneRm(set) * 10).roundToInt() / 10.0) },
            "workouts" to mine.map { obj("id" to it.str("id"), "name" to it.str("name"), "duration_seconds" to it.num("duration_seconds")?.toInt(), "volume" to volume(it)) },
        )
    }

    private fun member(me: User, user: User) = obj("user_id" to user.id, "display_name" to user.name, "username" to user.username, "followed" to ((me.id to user.id) in follows))
    private fun nameOf(id: String?) = users.firstOrNull { it.id == id }?.name
}

private fun JsonElement.jsonPrimitiveOrNull() = this as? JsonPrimitive
private fun JsonElement.text() = (this as JsonPrimitive).content
private fun JsonElement.num() = jsonPrimitiveOrNull()?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }
private fun JsonObject.str(key: String) = this[key]?.jsonPrimitiveOrNull()?.takeIf { it !is JsonNull }?.contentOrNull
private fun JsonObject.num(key: String) = this[key]?.num()
private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + obj(*pairs))
private fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map(::json))
    else -> error("Valeur JSON inattendue : $value")
}
private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (key, value) -> key to json(value) })

/** Starts the stand-in on the port given by -Dnutry.stub.port (8080 by default). */
fun main() {
    val port = NutryStubServer().start(System.getProperty("nutry.stub.port")?.toInt() ?: 8080)
    println("Serveur Nutry de remplacement : http://localhost:$port (l’app s’y connecte avec -Dnutry.baseUrl=http://localhost:$port)")
}
