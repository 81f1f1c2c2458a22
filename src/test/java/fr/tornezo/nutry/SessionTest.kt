package fr.tornezo.nutry

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import fr.tornezo.nutry.data.TokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launch and restore, e-mail sign-in and sign-up, Google/Apple redirect (running and cold start), the banner. */
class SessionTest : AppTest() {
    /**
     * The editable node whose text includes the label is matched, and its content is replaced
     * rather than appended to.
     */
    private fun fill(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test fun launchRestoresTheStoredSessionAndAppearance() {
        // Only the appearance is stored, so the launch with no token must still restore it while
        // signed out.
        runBlocking { TokenStore(app).writeAppearance("dark") }
        val scenario = launch()
        waitFor("Se connecter")
        scenario.onActivity { assertEquals("dark", ViewModelProvider(it)[SessionViewModel::class.java].ui.value.appearance) }
        launch(token("lea@nutry.test"))
        waitFor("Bonjour Léa Martin")
        // A fresh account from token() has not been onboarded, so it lands on the first step
        // rather than the dashboard.
        launch(token())
        waitFor("Étape 1 sur 4")
    }

    @Test fun expiredTokenShowsLoginWithTheServerMessage() {
        // The server's message is shown, and the stored token is cleared.
        launch("nutry_expired")
        waitFor("Votre session a expiré. Reconnectez-vous.")
        rule.onNodeWithText("Se connecter").assertExists()
        assertNull(runBlocking { TokenStore(app).readToken() })
    }

    @Test fun emailSignInChecksRulesThenCredentialsAndTheBannerHides() {
        launch()
        // An address without @ is rejected with the address message before the credentials are
        // checked.
        fill("E-mail", "lea-nutry.test"); fill("Mot de passe", "motdepasse1")
        click("Se connecter")
        waitFor("Cette adresse e-mail n’est pas valide.")
        fill("E-mail", "lea@nutry.test"); fill("Mot de passe", "mauvaismotdepasse")
        click("Se connecter")
        waitFor("E-mail ou mot de passe incorrect.")
        click("Masquer ce message")
        rule.onNodeWithText("E-mail ou mot de passe incorrect.").assertDoesNotExist()
        fill("Mot de passe", "motdepasse1")
        click("Se connecter")
        waitFor("Bonjour Léa Martin")
    }

    @Test fun accountCreationRefusesAUsedEmailThenOpensOnboarding() {
        launch()
        click("S’inscrire")
        fill("Prénom", "Nora"); fill("E-mail", "lea@nutry.test"); fill("Mot de passe", "motdepasse9"); fill("Vérification du mot de passe", "motdepasse9")
        click("Créer mon compte")
        waitFor("Un compte existe déjà avec cette adresse e-mail.")
        fill("E-mail", "nora-${System.nanoTime()}@nutry.test")
        click("Créer mon compte")
        waitFor("Étape 1 sur 4")
    }

    @Test fun socialSignInOpensTheLoginPageAndTakesTheRedirect() {
        store(null)
        // buildActivity is used here so the test can send newIntent to the running activity and
        // read the activities it started.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        click("Continuer avec Google ou Apple")
        val tab = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://nutry.example:8443/login?mobile=1", tab.action to tab.dataString)
        val token = token()
        // A link to another host and an auth link without a token both leave the login page in
        // place.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nutry://elsewhere?token=$token")))
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nutry://auth?onboarding=1")))
        rule.onNodeWithText("Se connecter").assertExists()
        // Only the auth host carrying a token signs in; onboarding=1 then opens the first step.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nutry://auth?token=$token&onboarding=1")))
        waitFor("Étape 1 sur 4")
        assertEquals(token, runBlocking { TokenStore(app).readToken() })
        // The first activity is destroyed so that after the cold start tap() finds a single
        // resumed activity.
        activity.pause().stop().destroy()
        launch(data = Uri.parse("nutry://auth?token=${token("lea@nutry.test")}"))
        waitFor("Bonjour Léa Martin")
    }
}
