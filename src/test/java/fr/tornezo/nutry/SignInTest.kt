package fr.tornezo.nutry

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun launchWithoutTokenShowsLogin() {
        launch()
        waitFor("Se connecter")
    }

    @Test fun goodCredentialsOpenDashboard() {
        launch()
        rule.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput("lea@nutry.test")
        rule.onNode(hasSetTextAction() and hasText("Mot de passe")).performTextInput("motdepasse1")
        click("Se connecter")
        waitFor("Bonjour Léa Martin")
    }
}
