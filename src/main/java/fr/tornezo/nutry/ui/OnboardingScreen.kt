/*
 * Runs a four-step onboarding wizard that edits the OnboardingDraft held in AppUiState. Each
 * control calls session.updateDraft with a copy function, so the screen keeps no draft state of
 * its own and redraws from the new state. The value of d.step picks the step body, title, subtitle
 * and button label. Steps 1 to 3 collect profile, goal and program choices, and the last step
 * shows d.plan. Moving between steps goes only through onboardingBack and onboardingAdvance, and
 * both buttons are disabled while state.busy is true.
 */
package fr.tornezo.nutry.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.tornezo.nutry.AppUiState
import fr.tornezo.nutry.SessionViewModel
import fr.tornezo.nutry.data.OnboardingDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Any step other than 1, 2 or 3 is treated as the plan step, by the body, the titles and the main
 * button label alike.
 */
@Composable fun OnboardingScreen(session: SessionViewModel, state: AppUiState) {
    val d = state.draft; val context = LocalContext.current; val scope = rememberCoroutineScope()
    // A cancelled picker yields a null uri, so nothing is uploaded. If the resolver reports no
    // type, the mime falls back to "image/jpeg". If openInputStream returns null or the read
    // fails, the upload is skipped. Otherwise the whole file is read into memory, off the main
    // thread, before upload.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { val mime = context.contentResolver.getType(uri) ?: "image/jpeg"; scope.launch { withContext(Dispatchers.IO) { runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }?.let { session.uploadAvatar(it, mime) } } }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Progress is the step divided by 4 as a float, so step 2 fills half the bar and step 4
        // fills all of it.
        Text("Bienvenue dans Nutry", color = training, style = MaterialTheme.typography.labelLarge); Text("Étape ${d.step} sur 4", fontWeight = FontWeight.Bold); LinearProgressIndicator({ d.step/4f }, Modifier.fillMaxWidth(), color = training)
        Text(stepTitle(d.step), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold); Text(stepSubtitle(d.step), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A non-null error is shown above the step body, and it stays visible whatever the step.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // weight(1f) gives the scrollable body only the space left between the header and the
        // button row, so the buttons stay on screen however long the step is.
        val scroll = rememberScrollState(); Column(Modifier.weight(1f).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (d.step) { 1 -> ProfileStep(d, session, { picker.launch("image/*") }); 2 -> GoalStep(d, session); 3 -> ProgramStep(d, session); else -> PlanStep(d) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The back button appears only from step 2 onward, because step 1 has nothing to go
            // back to.
            if (d.step > 1) OutlinedButton(onClick = { session.onboardingBack() }, enabled = !state.busy) { Text("Retour") }
            // Busy takes priority in the label, then step 3 and then step 4 or above. The screen
            // only calls onboardingAdvance, and the view model decides what advancing does at each
            // step.
            Button(onClick = { session.onboardingAdvance() }, Modifier.weight(1f), enabled = !state.busy) { Text(if (state.busy) "Patientez…" else if (d.step == 3) "Calculer mon plan" else if (d.step >= 4) "Activer mon plan Nutry" else "Continuer") }
        }
    }
}

/**
 * Every update clamps from the current draft passed to the lambda, not from the captured d, so
 * quick repeated taps build on the latest value.
 */
@Composable private fun ProfileStep(d: OnboardingDraft, session: SessionViewModel, pickPhoto: () -> Unit) { NutryCard {
    Text(if (d.avatarUrl.isNullOrBlank()) "Photo de profil obligatoire" else "Photo enregistrée"); TextButton(onClick = pickPhoto) { Text(if (d.avatarUrl.isNullOrBlank()) "Ajouter ma photo" else "Changer ma photo") }
    // Age stays between 18 and 90. For example, "+" at 90 keeps 90, and "−" at 18 keeps 18. The
    // "−" button sits outside Stepper, right after it.
    Stepper("Âge", "${d.age} ans", { session.updateDraft { it.copy(age = minOf(it.age + 1, 90)) } }); TextButton(onClick = { session.updateDraft { it.copy(age = maxOf(it.age - 1, 18)) } }) { Text("−") }
    ChoiceRow(listOf("male" to "Homme", "female" to "Femme"), d.sex) { session.updateDraft { c -> c.copy(sex = it) } }
    // Height moves in 1 cm steps between 120 and 230, and toInt truncates it for display.
    Stepper("Taille", "${d.heightCm.toInt()} cm", { session.updateDraft { it.copy(heightCm = minOf(it.heightCm + 1, 230.0)) } }); TextButton(onClick = { session.updateDraft { it.copy(heightCm = maxOf(it.heightCm - 1, 120.0)) } }) { Text("−") }
    // Weight moves in 0.5 kg steps between 35 and 300, and the label truncates it, so 70.5 shows
    // as "70 kg".
    Stepper("Poids", "${d.weightKg.toInt()} kg", { session.updateDraft { it.copy(weightKg = minOf(it.weightKg + 0.5, 300.0)) } }); TextButton(onClick = { session.updateDraft { it.copy(weightKg = maxOf(it.weightKg - 0.5, 35.0)) } }) { Text("−") }
    // The draft stores the English keys, and only the French labels are shown.
    ChoiceRow(listOf("sedentary" to "Sédentaire", "light" to "Léger", "moderate" to "Modéré", "active" to "Actif", "very_active" to "Intense"), d.activityLevel) { session.updateDraft { c -> c.copy(activityLevel = it) } }
    Text("Calcul réservé aux adultes. En cas de situation médicale particulière, demandez l’avis d’un professionnel.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
} }

@Composable private fun GoalStep(d: OnboardingDraft, session: SessionViewModel) {
    // Each entry is a nested pair, ((id, label), description). Destructuring item.first gives the
    // id and label, and item.second is the description.
    listOf("muscle_gain" to "Prendre du muscle" to "Léger surplus calorique et entraînement progressif.", "fat_loss" to "Mincir" to "Déficit modéré en conservant suffisamment de protéines.", "recomposition" to "Me recomposer" to "Réduire le gras tout en développant la masse musculaire.", "maintenance" to "Rester en forme" to "Stabiliser le poids et améliorer la condition générale.").forEach { item ->
        val (id, label) = item.first; SelectCard(label, item.second, d.primaryGoal == id) { session.updateDraft { c -> c.copy(primaryGoal = id) } }
    }
    // The level is stored as its key, and no chip is highlighted if the draft value matches none
    // of them.
    ChoiceRow(listOf("beginner" to "Débutant", "intermediate" to "Intermédiaire", "advanced" to "Avancé"), d.experienceLevel) { session.updateDraft { c -> c.copy(experienceLevel = it) } }
    // Weekly sessions are kept between 2 and 6.
    Stepper("Activités par semaine", "${d.weeklyWorkouts}", { session.updateDraft { it.copy(weeklyWorkouts = minOf(it.weeklyWorkouts + 1, 6)) } }); TextButton(onClick = { session.updateDraft { it.copy(weeklyWorkouts = maxOf(it.weeklyWorkouts - 1, 2)) } }) { Text("−") }
}

@Composable private fun ProgramStep(d: OnboardingDraft, session: SessionViewModel) {
    // Choosing a card sets programPreference to a fixed string, and the exercise picker below
    // appears only for "custom".
    SelectCard("Full body proposé par Nutry", "Deux ou trois séances équilibrées.", d.programPreference == "full_body") { session.updateDraft { it.copy(programPreference = "full_body") } }
    SelectCard("Je choisis mes exercices", "Composez une routine avec 3 à 16 exercices.", d.programPreference == "custom") { session.updateDraft { it.copy(programPreference = "custom") } }
    Text("Matériel disponible", fontWeight = FontWeight.Bold)
    listOf("gym" to "Salle complète", "dumbbells" to "Haltères / petit matériel", "bodyweight" to "Poids du corps").forEach { (id, label) ->
        // At least one piece of equipment always stays selected
        FilterChip(d.equipment.contains(id), onClick = { session.updateDraft { current -> val next = current.equipment.toMutableSet(); if (id in next) { if (next.size > 1) next.remove(id) } else next.add(id); current.copy(equipment = next) } }, label = { Text(label) })
    }
    if (d.programPreference == "custom") {
        OutlinedTextField(d.search, { value -> session.updateDraft { it.copy(search = value) } }, Modifier.fillMaxWidth(), label = { Text("Rechercher un exercice") }, singleLine = true)
        // The count covers every selected id, including exercises hidden by the current search.
        // The needle is trimmed and lowercased, so a blank search matches everything.
        Text("${d.selectedExerciseIds.size} sélectionné(s)"); val needle = d.search.trim().lowercase()
        // A match can come from the name, the muscle or the equipment, and only the first 40
        // matches are drawn.
        d.exercises.filter { item -> needle.isEmpty() || "${item.name} ${item.muscle} ${item.equipment}".lowercase().contains(needle) }.take(40).forEach { item ->
            val selected = d.selectedExerciseIds.contains(item.id)
            // Tapping toggles the id, and adding a 17th is silently ignored. The list keeps
            // selection order. The three-exercise minimum named in the card text is not checked
            // here.
            TextButton(onClick = { session.updateDraft { current -> val next = current.selectedExerciseIds.toMutableList(); if (item.id in next) next.remove(item.id) else if (next.size < 16) next += item.id; current.copy(selectedExerciseIds = next) } }) { Text((if (selected) "✓ " else "") + item.name + " · " + item.muscle) }
        }
    }
}

@Composable private fun PlanStep(d: OnboardingDraft) {
    // Until a plan exists, the step shows a placeholder and returns early from the composable.
    val plan = d.plan ?: run { Text("Préparation du plan…"); return }
    NutryCard {
        Text("Objectifs quotidiens", color = MaterialTheme.colorScheme.onSurfaceVariant); Text("${plan.calories} kcal / jour", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold); Text("Maintien estimé : ${plan.tdee} kcal")
        // Water is converted from millilitres, so 2500 shows as "2.5 L".
        Text("Protéines ${plan.protein} g · Glucides ${plan.carbs} g · Lipides ${plan.fat} g"); Text("Fibres ${plan.fiber} g · Eau ${plan.waterMl / 1000.0} L"); plan.rationale.forEach { Text("• $it") }
    }
    // Each routine gets its own card, and its lines are shown as given, one Text each.
    plan.routines.forEach { routine -> NutryCard { Text(routine.name, fontWeight = FontWeight.Bold); Text(routine.description, color = MaterialTheme.colorScheme.onSurfaceVariant); routine.lines.forEach { Text(it) } } }
    if (plan.disclaimer.isNotBlank()) Text(plan.disclaimer, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Stepper draws only the "+" button, and callers add their own "−" button after it.
 */
@Composable private fun Stepper(label: String, value: String, onPlus: () -> Unit) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("$label : $value"); TextButton(onClick = onPlus) { Text("+") } } }
/**
 * A chip is highlighted when its value equals selected, and the row scrolls sideways when the
 * chips overflow.
 */
@Composable private fun ChoiceRow(options: List<Pair<String,String>>, selected: String, onSelect: (String) -> Unit) { Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { options.forEach { (value, label) -> FilterChip(selected == value, onClick = { onSelect(value) }, label = { Text(label) }) } } }
/**
 * Selection is shown by the training color on the title and by the button label.
 */
@Composable private fun SelectCard(title: String, text: String, selected: Boolean, onClick: () -> Unit) { NutryCard { Text(title, color = if (selected) training else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold); Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant); TextButton(onClick = onClick) { Text(if (selected) "Sélectionné" else "Choisir") } } }

/**
 * The else branch covers step 4 and any other value, matching the plan step in OnboardingScreen.
 */
private fun stepTitle(step: Int) = when(step) { 1 -> "Faisons connaissance"; 2 -> "Quel est votre objectif ?"; 3 -> "Construisons vos séances"; else -> "Votre plan personnalisé" }
private fun stepSubtitle(step: Int) = when(step) { 1 -> "Ces informations servent uniquement à calculer une première estimation."; 2 -> "Nutry ajustera les apports et le volume d’entraînement."; 3 -> "Choisissez un full body proposé ou composez votre routine."; else -> "Vérifiez les propositions avant de les ajouter à votre compte." }
