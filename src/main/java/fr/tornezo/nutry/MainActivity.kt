package fr.tornezo.nutry

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.tornezo.nutry.ui.NutryTheme

class MainActivity : ComponentActivity() {

    private val session: SessionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handles a redirect that cold-starts the activity; the intent or its data may be null.
        // Later redirects arrive through onNewIntent.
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
        // Makes intent return this one instead of the launching intent.
        setIntent(intent)
        session.consumeAuthRedirect(intent.data)
    }
}
