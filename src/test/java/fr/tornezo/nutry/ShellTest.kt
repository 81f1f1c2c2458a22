package fr.tornezo.nutry

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import fr.tornezo.nutry.data.NutryApi
import fr.tornezo.nutry.data.TokenStore
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The signed-in screen against the stand-in's seeded data. */
class ShellTest : AppTest() {
    /** The button on the same row as a text naming [name] in the same card, wherever the page is scrolled. */
    private fun beside(name: String, label: String): SemanticsMatcher {
        // positionInRoot moves with scrolling, so two nodes' middles can be compared wherever the
        // page is scrolled.
        fun SemanticsNode.middle() = positionInRoot.y + size.height / 2f
        // A button matches when a sibling under the same parent has the name text and their
        // centres differ by under 2 px. Centres at 300.0 and 301.5 match, while 300 and 303 do
        // not; the label alone would match every Suivre button.
        return hasText(label) and SemanticsMatcher("beside $name") { button -> button.parent?.children.orEmpty().any { hasText(name).matches(it) && abs(it.middle() - button.middle()) < 2f } }
    }

    @Test fun dashboardShowsGoalsAgainstTodayAndRecentSessions() {
        launch(token("lea@nutry.test"))
        waitFor("Bonjour Léa Martin")
        // Each figure is Léa's seeded value: 1090 of 2100 kcal eaten, 63 of 120 g protein and a
        // 2200 ml water goal.
        waitFor("1090 / 2100 kcal"); waitFor("Protéines 63 / 120 g"); waitFor("Eau 2.2 L")
        waitFor("Porridge aux fruits rouges · 450 kcal"); waitFor("2 séance(s) · 1 h 29 min")
        waitFor("Haut du corps · Muscy"); waitFor("Fractionné · Coursy")
        // After a refresh, the greeting must appear again from the reloaded dashboard.
        click("Actualiser")
        waitFor("Bonjour Léa Martin")
    }

    @Test fun communityShowsFeedsAndAReactionCounts() {
        launch(token(onboarded = true))
        click("Communauté")
        waitFor("Inès Petit · Coursy · Sortie longue"); waitFor("Hugo Bernard · Omelette aux épinards")
        // The last subtitle belongs to Hugo Bernard's workout, which has one reaction before the
        // tap.
        waitFor("8,42 km · 43 min"); waitFor("42,30 km · 1 h 45 min"); waitFor("1 h 10 min · 1 réactions")
        // The tap should raise that workout's count from 1 to 2.
        click("💪 Bravo Hugo Bernard")
        waitFor("1 h 10 min · 2 réactions")
    }

    @Test fun followAndSearchMembers() {
        launch(token(onboarded = true))
        click("Communauté")
        waitFor("Hugo Bernard · @hugob")
        // beside picks Hugo's own Suivre button, and the wait below expects its label to turn to
        // Ne plus suivre.
        rule.onNode(beside("Hugo Bernard · @hugob", "Suivre")).tap()
        rule.waitUntil(10_000) { rule.onAllNodes(beside("Hugo Bernard · @hugob", "Ne plus suivre")).fetchSemanticsNodes().isNotEmpty() }
        // With this query, Inès is expected twice: once in the search results and once in the new
        // members card.
        rule.onNode(hasSetTextAction() and hasText("Rechercher un membre")).performTextReplacement(" inè ")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Inès Petit · @inesp").fetchSemanticsNodes().size == 2 }
        // The search field is the only node with a set-text action, so hasSetTextAction alone
        // finds it; with " i " only the card row should remain.
        rule.onNode(hasSetTextAction()).performTextReplacement(" i ")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Inès Petit · @inesp").fetchSemanticsNodes().size == 1 }
    }

    @Test fun statsShowTotalsRecordsAndWorkouts() {
        launch(token("lea@nutry.test"))
        click("Stats")
        waitFor("2 séance(s) · 1 h 47 min"); waitFor("Volume 1105 kg · 2 semaine(s) active(s)")
        waitFor("Squat barre · 60,0 kg × 6 · 1RM 72,0"); waitFor("Développé couché · 45,0 kg × 5 · 1RM 52,5")
        waitFor("Jambes · 45 min · 360 kg")
    }

    @Test fun settingsChangeAppearanceAndWearableOnTheServer() {
        val token = token(onboarded = true)
        launch(token)
        click("Réglages")
        click("Sombre")
        click("WHOOP")
        waitFor("recherche Bluetooth du bracelet WHOOP")
        val api = NutryApi { token }
        // The settings calls run asynchronously, so the server dashboard is polled until both
        // values are saved.
        rule.waitUntil(10_000) { api.dashboard().let { it.appearance == "dark" && it.wearableSource == "whoop" } }
        // The appearance must also be written to the local store.
        assertEquals("dark", runBlocking { TokenStore(app).readAppearance() })
        click("Health Connect")
        // Picking Health Connect is stored on the server as appleWatch.
        rule.waitUntil(10_000) { api.dashboard().wearableSource == "appleWatch" }
    }

    @Test fun explainWhoopShowsTheBandMessage() {
        launch(token(onboarded = true))
        click("Réglages")
        click("Pourquoi WHOOP ?")
        waitFor("recherche Bluetooth du bracelet WHOOP")
    }

    @Test fun healthConnectAsksTheThreePermissionsThenReads() {
        val scenario = launch(token(onboarded = true))
        click("Réglages")
        click("Lire Health Connect")
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(setOf("android.permission.health.READ_HEART_RATE", "android.permission.health.READ_RESTING_HEART_RATE", "android.permission.health.READ_STEPS"), request.requestedPermissions.toSet())
            // IntArray(3) holds three zeros, which equals PERMISSION_GRANTED, so all three
            // permissions are answered as granted. The message expected next is the one shown when
            // Health Connect is unavailable.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3))
        }
        waitFor("Health Connect n’est pas disponible sur cet appareil.")
    }

    @Test fun signOutWipesTheToken() {
        launch(token(onboarded = true))
        click("Réglages")
        click("Se déconnecter")
        waitFor("Se connecter")
        assertNull(runBlocking { TokenStore(app).readToken() })
    }

    @Test fun a401WhileSignedInSignsOutWithTheServerMessage() {
        val token = token(onboarded = true)
        launch(token)
        waitFor("Bonjour Nora Test")
        // The server is told to expire this token, so the request made by the next refresh is
        // refused and the app must return to the login page.
        Stand.server.expire(token)
        click("Actualiser")
        waitFor("Votre session a expiré. Reconnectez-vous.")
        rule.onNodeWithText("Se connecter").assertExists()
    }
}
