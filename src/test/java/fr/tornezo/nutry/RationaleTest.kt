package fr.tornezo.nutry

import androidx.test.core.app.ActivityScenario
import org.junit.Test

/** Health Connect's rationale intent opens the explanation. */
class RationaleTest : AppTest() {
    @Test fun rationaleScreenShowsTheHealthText() {
        ActivityScenario.launch(PermissionsRationaleActivity::class.java)
        waitFor("depuis Health Connect")
    }
}
