package fr.tornezo.nutry

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import fr.tornezo.nutry.data.NutryApi
import fr.tornezo.nutry.data.OnboardingDraft
import fr.tornezo.nutry.data.TokenStore
import fr.tornezo.nutry.stub.NutryStubServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stand-in server of stubs/, started once per class loader, with the app pointed at it. */
object Stand {
    val server = NutryStubServer()
    val url = "http://localhost:${server.start(0)}".also { System.setProperty("nutry.baseUrl", it) }
}

/** Launches MainActivity under Robolectric against the stand-in, as its host would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(token: String? = null, data: Uri? = null): ActivityScenario<MainActivity> {
        store(token)
        return ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setData(data)).also { launched += it }
    }

    @After fun closeActivities() = launched.forEach { it.close() }

    /** Stores [token] as a previous session would have (the store outlives each test). */
    fun store(token: String?) {
        Stand.url
        runBlocking { TokenStore(app).writeToken(token) }
    }

    /** A token of a seeded account, or of a new one (onboarded through the server when asked). */
    fun token(email: String? = null, password: String = "motdepasse1", onboarded: Boolean = false): String {
        Stand.url
        var token: String? = null
        val api = NutryApi { token }
        token = if (email != null) api.openSession(false, "", email, password, "").token
        else api.openSession(true, "Nora Test", "nora-${UUID.randomUUID()}@nutry.test", password, password).token
        if (onboarded) api.calculatePlan(OnboardingDraft(), true)
        return token
    }

    fun waitFor(text: String, timeout: Long = 15_000): SemanticsNodeInteraction {
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text, substring = true)[0]
    }

    fun click(text: String) = waitFor(text).tap()

    /** A user's tap: the node scrolled into view in each enclosing scroll container (innermost first), shown, then a touch down and up at its centre through the resumed activity's window. */
    fun SemanticsNodeInteraction.tap() {
        generateSequence(fetchSemanticsNode()) { it.parent }.filterIndexed { i, node -> i == 0 || SemanticsActions.ScrollBy in node.config }.toList()
            .forEach { node -> runCatching { rule.onNode(SemanticsMatcher("node #${node.id}") { it.id == node.id }).performScrollTo() } }
        val centre = assertIsDisplayed().fetchSemanticsNode().boundsInWindow.center
        val decor = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single().window.decorView
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, centre.x, centre.y, 0).apply { decor.dispatchTouchEvent(this) }.recycle()
        rule.waitForIdle()
    }
}
