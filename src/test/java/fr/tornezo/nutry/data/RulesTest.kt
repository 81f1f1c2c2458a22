/*
 * Tests that pin down the app's local parsers, validation rules, request building, host checks and
 * formatters by feeding literal JSON or values and comparing the results with exact French
 * strings. Expected wording, rounding, truncation and comma decimals are all fixed here, so
 * changing any of them in those functions breaks these assertions. The tests share no state and
 * can run in any order.
 */
package fr.tornezo.nutry.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The local rules and parsers that the jobs rest on. */
class RulesTest {
    @Test fun sessionNeedsANutryTokenAndReadsFlexibleFlags() {
        // A token without the nutry_ prefix must throw, and so must a JSON array in place of an
        // object.
        assertThrows(NutryException::class.java) { parseMobileSession("""{"token":"abc","onboardingRequired":true}""") }
        assertThrows(NutryException::class.java) { parseMobileSession("""["nutry_x"]""") }
        // The onboarding flag is read from the text "1" or the number 0, not only from a JSON
        // boolean.
        assertTrue(parseMobileSession("""{"token":"nutry_x","onboardingRequired":"1"}""").onboardingRequired)
        assertFalse(parseMobileSession("""{"token":"nutry_x","onboardingRequired":0}""").onboardingRequired)
    }

    @Test fun dashboardReadsNumbersAsTextFallsBackOnBlankNamesAndOnTheLatestSessions() {
        val d = parseDashboard("""{"user":{"name":"Léa","email":"l@n.fr"},"profile":{"display_name":" ","onboarding_completed":"1","calorie_goal":"2100.7","water_goal_ml":2200},
            "nutrition":{"totals":{"calories":"1090.5"}},"weekly":{"count":"2"},"recentWorkouts":[{"id":"w","name":"","duration_seconds":3725}],
            "recentRuns":[{"id":"r","distance_meters":"5234","duration_seconds":60}],"recentRides":[{"id":"v1"},{"id":"v2"}]}""")
        // A blank display_name falls back to the user's name. calorie_goal "2100.7" must become
        // 2100, so it is truncated rather than rounded (rounding would give 2101). Calories keep
        // their decimals.
        assertEquals(listOf("Léa", "1", "2100", "1090.5", "2"), listOf(d.name, "${d.onboardingCompleted}", "${d.calorieGoal}", "${d.calories}", "${d.weeklyCount}"))
        // 3725 s is 62 min, shown as "1 h 2 min". 5234 m becomes "5,23 km" with a comma. An empty
        // or missing name gives a default title for each kind. Only the first ride, v1, appears
        // beside the one workout and the one run.
        assertEquals(listOf(SessionRow("w", "muscy", "Séance Muscy", "1 h 2 min"), SessionRow("r", "coursy", "Course", "5,23 km · 1 min"), SessionRow("v1", "vely", "Sortie", "0,00 km · 0 min")), d.recentSessions)
        // When recentSessions is present it wins over recentWorkouts. A row with only an id and a
        // kind shows "Vely" as both title and detail.
        assertEquals(listOf(SessionRow("s", "vely", "Vely", "Vely")), parseDashboard("""{"recentSessions":[{"id":"s","kind":"vely"}],"recentWorkouts":[{"id":"w"}]}""").recentSessions)
    }

    @Test fun communityMembersStatsAndBootstrapKeepTheirDefaults() {
        val c = parseCommunity("""{"liveActivities":[{"user_id":"u","live_activity_type":"coursy"}],"feed":[{"id":"w","duration_seconds":60,"reaction_count":"3"}],
            "newMembers":[{"user_id":"a","followed":1},{"user_id":"b","followed":"true"},{"user_id":"c","followed":"non"}]}""")
        // A missing name becomes "Membre", and the activity type is capitalised into both text
        // fields.
        assertEquals(LiveCard("u", "Membre", "Coursy", "Coursy"), c.live.single())
        assertEquals(FeedCard("w", "Séance", "1 min · 3 réactions", "Membre"), c.workouts.single())
        // followed accepts 1 and "true". Any other text, such as "non", reads as false.
        assertEquals(listOf(true, true, false), c.members.map { it.followed })
        // The non-object entry 7 is skipped rather than failing the whole list.
        assertEquals(listOf("a"), parseMembers("""{"users":[{"user_id":"a"},7]}""").map { it.userId })
        val s = parseStats("""{"records":[{"name":"Squat","weight":"60","reps":6,"estimated_1rm":72}],"workouts":[{"id":"w","duration_seconds":3600,"volume":745.6}]}""")
        // weight "60" prints as "60,0 kg", and estimated_1rm 72 prints as "72,0".
        assertEquals(RecordRow("Squat", "60,0 kg × 6 · 1RM 72,0"), s.records.single())
        // A volume of 745.6 must show as "745 kg", so it is truncated.
        assertEquals(SessionRow("w", "muscy", "Séance", "1 h 0 min · 745 kg"), s.recent.single())
        assertThrows(NutryException::class.java) { parseStats("[]") }
        // Exercises without an id are dropped.
        assertEquals(listOf("e"), parseOnboardingBootstrap("""{"exercises":[{"name":"Sans id"},{"id":"e"}]}""").exercises.map { it.id })
    }

    @Test fun planIsReadWrappedOrNotAndUploadsMustBeServerFiles() {
        val routines = """"routines":[{"name":"A","exercises":[{"name":"Squat","sets":[{},{}]}]}]"""
        val wrapped = parsePlan("""{"recommendation":{"tdee":2500,"nutrition":{"calories":2000,"waterMl":2100},$routines}}""")
        val flat = parsePlan("""{"tdee":2500,"nutrition":{"calories":"2000","water_ml":2100},$routines}""")
        // A plan must parse to equal values whether it is wrapped in "recommendation" or flat,
        // with waterMl or water_ml, and with calories given as text or a number.
        assertEquals(wrapped, flat)
        // Two empty set objects still count as "2 séries".
        assertEquals(listOf("Squat · 2 séries"), flat.routines.single().lines)
        assertEquals("/api/files/a.png", parseUploadedUrl("""{"url":"/api/files/a.png"}"""))
        // Only a relative /api/files path is accepted. The same path on another host throws.
        assertThrows(NutryException::class.java) { parseUploadedUrl("""{"url":"https://ailleurs.example/api/files/a.png"}""") }
    }

    @Test fun authRulesCheckInOrder() {
        // The checks run in order, name first. " A " trims to one character and fails even though
        // the other fields are valid.
        assertEquals("Indiquez un nom d’au moins 2 caractères.", AuthRules.issue(true, " A ", "a@b.fr", "motdepasse", "motdepasse"))
        // With the first argument false, the name and confirmation are not checked and the e-mail
        // is trimmed.
        assertNull(AuthRules.issue(false, "", " a@b.fr ", "motdepasse", ""))
        assertEquals("Cette adresse e-mail n’est pas valide.", AuthRules.issue(false, "", "a@b", "motdepasse", ""))
        // With the first argument false, a short password gets the generic credentials message
        // instead of the length rule.
        assertEquals("E-mail ou mot de passe incorrect.", AuthRules.issue(false, "", "a@b.fr", "court", ""))
        assertEquals("Le mot de passe doit contenir au moins 8 caractères.", AuthRules.issue(true, "Léa", "a@b.fr", "court", "court"))
        assertEquals("Les deux mots de passe ne correspondent pas.", AuthRules.issue(true, "Léa", "a@b.fr", "motdepasse", "motdepass"))
    }

    @Test fun draftRulesAndRequestBody() {
        val d = OnboardingDraft()
        // The default draft passes the profile and program checks, and an age of 18 is inside the
        // accepted range while 17 is not.
        assertNull(d.copy(age = 18).profileIssue())
        assertEquals("Indiquez un âge entre 18 et 90 ans.", d.copy(age = 17).profileIssue())
        assertEquals("Choisissez Homme ou Femme pour l’estimation.", d.copy(sex = "x").profileIssue())
        assertEquals("Le poids visé doit être compris entre 35 et 300 kg.", d.copy(targetWeightKg = 30.0).profileIssue())
        assertEquals("Choisissez votre niveau d’activité.", d.copy(activityLevel = "x").profileIssue())
        assertNull(d.programIssue())
        assertEquals("Sélectionnez au moins un type de matériel.", d.copy(equipment = emptySet()).programIssue())
        assertEquals("Choisissez entre 3 et 16 exercices.", d.copy(programPreference = "custom", selectedExerciseIds = listOf("a", "b")).programIssue())
        // Seventeen ids fail even with the draft's default program preference.
        assertEquals("Choisissez entre 3 et 16 exercices.", d.copy(selectedExerciseIds = List(17) { "$it" }).programIssue())
        assertEquals("Ajoutez une photo de profil avant d’activer votre compte.", d.copy(avatarUrl = " ").commitIssue())
        assertNull(d.copy(avatarUrl = "/api/files/a.png").commitIssue())
        val body = NutryJson.parseToJsonElement(d.copy(equipment = setOf("gym", "bodyweight"), selectedExerciseIds = listOf("z", "a")).toRequestJson(false)).jsonObject
        // The equipment set is written sorted ("bodyweight" before "gym"), while exercise ids keep
        // their given order.
        assertEquals("""["bodyweight","gym"]""", body["equipment"].toString())
        assertEquals("""["z","a"]""", body["selectedExerciseIds"].toString())
        // Without commit, the body has no "commit" key, and the unset target weight is left out.
        assertFalse("commit" in body || "targetWeightKg" in body)
        assertEquals("true", (NutryJson.parseToJsonElement(d.copy(targetWeightKg = 70.0).toRequestJson(true)) as JsonObject)["commit"].toString())
    }

    @Test fun hostsAllowOnlyProductionOverHttpsAndLocalhost() {
        // HTTPS on a non-default port is allowed. The same host over plain HTTP, FTP to localhost,
        // a foreign host and an unparsable text are all refused.
        assertTrue(NutryHosts.isAllowed("https://server.homelab.example:8443/api"))
        assertFalse(NutryHosts.isAllowed("http://server.homelab.example/api"))
        assertTrue(NutryHosts.isAllowed("http://127.0.0.1:8080"))
        assertFalse(NutryHosts.isAllowed("ftp://localhost"))
        assertFalse(NutryHosts.isAllowed("https://ailleurs.example"))
        assertFalse(NutryHosts.isAllowed("::pas une url"))
        // A relative path is joined to BASE_URL with one slash. A localhost URL is moved onto
        // BASE_URL, keeping its path and encoded query.
        assertEquals("${NutryHosts.BASE_URL}/api/v1/stats", NutryHosts.resolve("api/v1/stats"))
        assertEquals("${NutryHosts.BASE_URL}/api/v1/social?search=a%20b", NutryHosts.resolve("http://localhost:1/api/v1/social?search=a%20b"))
        assertThrows(NutryException::class.java) { NutryHosts.resolve("https://ailleurs.example/api/v1/stats") }
    }

    @Test fun wearablesAndFormats() {
        // The two enum entries map to "appleWatch" and "whoop" in declaration order and back, and
        // null maps to HealthConnect.
        assertEquals(listOf("appleWatch", "whoop"), WearableChoice.entries.map(WearablePolicy::toServer))
        assertEquals(WearableChoice.entries, listOf("appleWatch", "whoop").map(WearablePolicy::fromServer))
        assertEquals(WearableChoice.HealthConnect, WearablePolicy.fromServer(null))
        // 59 s and the negative -5 s both print as "0 min".
        assertEquals(listOf("1 h 2 min", "0 min", "0 min"), listOf(3725, 59, -5).map(::formatDuration))
        assertEquals("5,23 km", formatDistance(5234.0))
    }
}
