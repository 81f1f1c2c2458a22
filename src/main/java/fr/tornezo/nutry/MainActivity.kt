/*
 * Hosts the whole app UI in one activity: it hands any launch or new-intent URI to the session
 * view model, then collects that model's state and redraws on each change. The collected
 * appearance sets the theme, and the phase picks which screen fills the window, with each screen
 * receiving the view model and the current state.
 */
package fr.tornezo.nutry

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.tornezo.nutry.ui.LoginScreen
import fr.tornezo.nutry.ui.MainShell
import fr.tornezo.nutry.ui.NutryTheme
import fr.tornezo.nutry.ui.OnboardingScreen
import fr.tornezo.nutry.ui.training

class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity by viewModels(), so the same instance outlives configuration changes
     * and keeps its state across recreation.
     */
    private val session: SessionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent; data is null on a plain launch, and that null is passed through.
        session.consumeAuthRedirect(intent?.data)
        setContent {
            val s by session.ui.collectAsStateWithLifecycle()
            NutryTheme(appearance = s.appearance) {
                NutryRoot(session, s)
            }
        }
    }

    /** Forwards the redirect data of a new intent to the session. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this one.
        setIntent(intent)
        session.consumeAuthRedirect(intent.data)
    }
}

@Composable
private fun NutryRoot(session: SessionViewModel, state: AppUiState) {
    when (state.phase) {
        Phase.Loading -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { CircularProgressIndicator(color = training); Text("Synchronisation…") }
        Phase.SignedOut -> LoginScreen(session, state)
        Phase.Onboarding -> OnboardingScreen(session, state)
        Phase.Ready -> MainShell(session, state)
    }
}
