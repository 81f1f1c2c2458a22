/*
 * Draws the sign-in and sign-up screen with Compose on a scrolling gradient column. Field values
 * and the mode toggle are kept locally in rememberSaveable state, so they survive recreation such
 * as rotation. The AppUiState argument only drives what is shown: the error banner, whether the
 * main button is enabled and its label. Email submission and error dismissal go to
 * SessionViewModel, while social sign-in opens a browser tab directly and never goes through the
 * view model.
 */
package fr.tornezo.nutry.ui

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.tornezo.nutry.AppUiState
import fr.tornezo.nutry.SessionViewModel

/**
 * Recomposes whenever the given state changes and reads it without changing it; all changes go
 * back through session calls.
 */
@Composable
fun LoginScreen(session: SessionViewModel, state: AppUiState) {
    val context = LocalContext.current
    // False means sign-in mode and true means account creation. Switching modes does not clear
    // name or confirmation, so values typed earlier are still passed to submitEmail even when
    // their fields are hidden.
    var creating by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    // One color set shared by every text field so that text, cursor, borders and labels stay white
    // against the gradient background.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        cursorColor = Color.White,
        focusedBorderColor = Color.White.copy(alpha = 0.7f),
        unfocusedBorderColor = Color.White.copy(alpha = 0.25f),
        focusedLabelColor = Color.White,
        unfocusedLabelColor = Color.White.copy(alpha = 0.7f),
    )
    // The background comes before verticalScroll, so the gradient stays fixed to the viewport
    // while the content scrolls. The padding comes after it, so it belongs to the scrolled
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(leaf, deepBlue)))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(28.dp))
        Icon(Icons.Filled.Eco, null, tint = Color.White, modifier = Modifier.height(42.dp))
        Text("NUTRY", color = Color(0xFF9FEEE0), letterSpacing = 2.sp, fontWeight = FontWeight.Bold)
        Text(
            "Nutrition et entraînement, enfin réunis.",
            fontSize = 32.sp,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            lineHeight = 36.sp,
        )
        Text("Retrouvez les mêmes repas, routines, séances et statistiques que sur le Web.", color = Color.White.copy(alpha = 0.72f))
        // The banner appears only while state.error is non-null and shows that text inside a white
        // rounded box.
        state.error?.let { Text(it, color = inkLight, modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp)) }
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // itemShape(0, 2) gives the first of two segments its outer rounded corners. This
            // segment is selected when creating is false, and tapping it switches back to sign-in.
            SegmentedButton(!creating, { creating = false }, SegmentedButtonDefaults.itemShape(0, 2), colors = SegmentedButtonDefaults.colors(activeContainerColor = Color.White, activeContentColor = inkLight, inactiveContainerColor = Color.White.copy(alpha = 0.12f), inactiveContentColor = Color.White)) { Text("Connexion") }
            // This is the second segment, itemShape(1, 2). It is selected only in creation mode
            // and uses the same color set as the first, so the two look alike.
            SegmentedButton(creating, { creating = true }, SegmentedButtonDefaults.itemShape(1, 2), colors = SegmentedButtonDefaults.colors(activeContainerColor = Color.White, activeContentColor = inkLight, inactiveContainerColor = Color.White.copy(alpha = 0.12f), inactiveContentColor = Color.White)) { Text("S’inscrire") }
        }
        // The first-name field appears only when creating an account.
        if (creating) OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Prénom") }, singleLine = true, colors = fieldColors)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, colors = fieldColors)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Mot de passe") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, colors = fieldColors)
        // The confirmation field appears only in creation mode and is masked like the password
        // field.
        if (creating) OutlinedTextField(confirmation, { confirmation = it }, Modifier.fillMaxWidth(), label = { Text("Vérification du mot de passe") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, colors = fieldColors)
        // The button is disabled while state.busy is true, which blocks repeated submissions until
        // the view model clears the flag. For its label, busy takes priority: busy shows
        // "Patientez…", and otherwise creating picks between "Créer mon compte" and "Se
        // connecter". The current mode and all four field values are passed on, and how they are
        // checked is left to submitEmail.
        Button(
            onClick = { session.submitEmail(creating, name, email, password, confirmation) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = inkLight),
        ) { Text(if (state.busy) "Patientez…" else if (creating) "Créer mon compte" else "Se connecter") }
        // Social sign-in opens in a Custom Tab
        OutlinedButton(
            onClick = {
                val uri = Uri.parse("https://nutry.example:8443/login?mobile=1")
                CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, uri)
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
        ) { Text("Continuer avec Google ou Apple") }
        // This note is static text and does not depend on the mode, the busy flag or the error.
        Text(
            "L’e-mail et la mise en route restent dans Nutry. Google et Apple ouvrent la connexion sécurisée du système, puis reviennent ici.",
            color = Color.White.copy(alpha = 0.55f),
            fontSize = 12.sp,
        )
        // This pairs with the banner at the top. It appears only while state.error is non-null.
        state.error?.let { TextButton(onClick = { session.dismissBanner() }) { Text("Masquer ce message") } }
    }
}
