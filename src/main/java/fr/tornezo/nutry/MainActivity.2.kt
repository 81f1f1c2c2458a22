package fr.tornezo.nutry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import fr.tornezo.nutry.ui.LoginScreen
import fr.tornezo.nutry.ui.MainShell
import fr.tornezo.nutry.ui.OnboardingScreen
import fr.tornezo.nutry.ui.training

@Composable
private fun NutryRoot(session: SessionViewModel, state: AppUiState) {
    // The when has no else branch, so adding a Phase value stops compilation until that phase is
    // given a screen here.
    when (state.phase) {
        // Loading shows only a centered spinner and label, with no session actions, until the
        // phase moves on.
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
