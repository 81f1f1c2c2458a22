package fr.tornezo.nutry

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import fr.tornezo.nutry.data.NutryApi
import fr.tornezo.nutry.data.OnboardingDraft
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The four onboarding steps, the photo upload and the plan's activation. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingTest : AppTest() {
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * onActivity runs on the activity's thread, and ViewModelProvider(it) returns the view model
     * already held by that activity.
     */
    private fun draft(): OnboardingDraft { lateinit var draft: OnboardingDraft; scenario.onActivity { draft = ViewModelProvider(it)[SessionViewModel::class.java].ui.value.draft }; return draft }

    /** Picks [photo] in the system's photo picker, as Robolectric stubs its answer. */
    private fun pickPhoto(name: String, photo: InputStream) {
        click("ma photo")
        val uri = Uri.parse("content://photos/$name")
        // The stream must be registered before the result is delivered, so the app's read of this
        // uri finds it.
        shadowOf(app.contentResolver).registerInputStream(uri, photo)
        // nextStartedActivityForResult is the picker started by the click above, and it is
        // answered with RESULT_OK and the uri.
        scenario.onActivity { val shadow = shadowOf(it); shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test fun onboardingRunsFromProfileToTheActivatedPlan() {
        val token = token("sam@nutry.test", "motdepasse4")
        scenario = launch(token)
        // The account opens at 30 kg, below the 35 to 300 kg range, so the first Continuer shows
        // the weight message.
        waitFor("Poids : 30 kg")
        click("Continuer")
        waitFor("Indiquez un poids entre 35 et 300 kg.")
        // The third "−" node is picked by its index, so reordering the steppers on this step
        // changes which value it adjusts.
        rule.onAllNodesWithText("−")[2].tap()
        click("Intense")
        click("Continuer")
        waitFor("Étape 2 sur 4")
        rule.onAllNodesWithText("Choisir")[0].tap()
        click("Intermédiaire")
        click("Continuer")
        click("Je choisis mes exercices")
        rule.onAllNodesWithText("Choisir")[0].tap()
        click("Développé couché · Pectoraux"); click("Squat barre · Quadriceps")
        click("Calculer mon plan")
        // Two chosen exercises fall short of the minimum, so the plan is refused until a third is
        // picked.
        waitFor("Choisissez entre 3 et 16 exercices.")
        click("Pompes · Pectoraux")
        click("Calculer mon plan")
        // With the plan cleared, the request is built from the draft's inputs alone, using the
        // same false flag as CalculateOnboardingPlan.
        val plan = NutryApi { token }.calculatePlan(draft().copy(plan = null), false)
        waitFor("${plan.calories} kcal / jour"); waitFor("Maintien estimé : ${plan.tdee} kcal")
        waitFor("Protéines ${plan.protein} g · Glucides ${plan.carbs} g · Lipides ${plan.fat} g"); waitFor("Fibres ${plan.fiber} g · Eau ${plan.waterMl / 1000.0} L")
        waitFor("• Déficit de 20 %"); waitFor("Ma routine"); waitFor("Pompes · 4 séries"); waitFor(plan.disclaimer)
        click("Activer mon plan Nutry")
        waitFor("Ajoutez une photo de profil avant d’activer votre compte.")
        // Three Retour taps return to the step that holds the photo button.
        repeat(3) { click("Retour") }
        // A stream that throws leaves the button unchanged, and an empty stream brings the format
        // message; only the third stream's bytes are saved.
        pickPhoto("unreadable", object : InputStream() { override fun read(): Int = throw IOException("Fichier illisible") })
        waitFor("Ajouter ma photo")
        pickPhoto("empty", ByteArrayInputStream(ByteArray(0)))
        waitFor("Choisissez une image JPEG, PNG ou WebP.")
        pickPhoto("face", ByteArrayInputStream(byteArrayOf(-1, -40, -1, -32, 0, 16)))
        waitFor("Photo enregistrée")
        assertTrue(draft().avatarUrl!!.startsWith("/api/files/"))
        // After the photo, the steps are passed again so the plan can be activated.
        click("Continuer"); click("Continuer"); click("Calculer mon plan")
        click("Activer mon plan Nutry")
        waitFor("Bonjour Sam Durand"); waitFor("0 / ${plan.calories} kcal"); waitFor("Ma routine")
        // Choosing Intense earlier must be stored on the server as very_active.
        assertEquals("very_active", NutryApi { token }.onboardingBootstrap().activityLevel)
    }
}
