/*
 * Shows the health permissions rationale text as one padded Compose screen under the app theme,
 * with no state and no user actions.
 */
package fr.tornezo.nutry

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.tornezo.nutry.ui.NutryTheme

/** Écran d'explication des permissions santé. */
class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The theme mode is the fixed string "system" here and is not passed in from
            // elsewhere.
            NutryTheme("system") {
                // The text is read from string resources, so it follows the device locale.
                Text(
                    getString(R.string.health_rationale),
                    modifier = Modifier.padding(24.dp),
                )
            }
        }
    }
}
