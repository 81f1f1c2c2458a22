/*
 * Draws the signed-in screen as a tab row over one scrolling column that holds the selected
 * section. Each section reads the AppUiState it is given and turns taps and typing into
 * SessionViewModel calls. The view model then publishes new state, and the screen recomposes from
 * it. An error in state shows between the tabs and the section, with a button that dismisses it.
 * Dashboard, Community and Stats show a synchronising line and stop early until their data is
 * present, and each ends with a refresh button.
 */
package fr.tornezo.nutry.ui

import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import fr.tornezo.nutry.AppUiState
import fr.tornezo.nutry.SessionViewModel
import fr.tornezo.nutry.data.FeedCard
import fr.tornezo.nutry.data.MemberCard
import fr.tornezo.nutry.data.WearableChoice
import fr.tornezo.nutry.data.WearablePolicy
import fr.tornezo.nutry.data.formatDuration

/** Écran connecté : tableau de bord, communauté, statistiques et réglages, un onglet chacun. */
@Composable fun MainShell(session: SessionViewModel, state: AppUiState) {
    // rememberSaveable keeps the selected index when the activity is recreated; 0 is Accueil and 3
    // is Réglages.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The position of each label is the index that the when below dispatches on, so reordering
        // the list changes which section each tab shows.
        TabRow(tab) { listOf("Accueil", "Communauté", "Stats", "Réglages").forEachIndexed { i, label -> Tab(tab == i, { tab = i }, text = { Text(label) }) } }
        // The banner sits outside the scrolling column, so it stays in view on every tab and at
        // every scroll position.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error); TextButton(onClick = { session.dismissBanner() }) { Text("Masquer ce message") } }
        // weight(1f) gives the scrolling column whatever height is left after the tab row and the
        // banner.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Any index other than 0, 1 or 2 falls through to Settings.
            when (tab) { 0 -> DashboardPart(session, state); 1 -> CommunityPart(session, state); 2 -> StatsPart(session, state); else -> SettingsPart(session, state) }
        }
    }
}

@Composable private fun DashboardPart(session: SessionViewModel, state: AppUiState) {
    // With no dashboard yet, the placeholder is drawn and the function returns, so nothing below
    // reads d.
    val d = state.dashboard ?: run { Text("Synchronisation…"); return }
    Text("Bonjour ${d.name}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    NutryCard {
        // toInt truncates the eaten calories, so 1090.7 shows as 1090, while the goal is shown as
        // it is stored.
        Text("Aujourd’hui", color = MaterialTheme.colorScheme.onSurfaceVariant); Text("${d.calories.toInt()} / ${d.calorieGoal} kcal", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Protéines ${d.protein.toInt()} / ${d.proteinGoal.toInt()} g · Glucides ${d.carbs.toInt()} / ${d.carbsGoal.toInt()} g · Lipides ${d.fat.toInt()} / ${d.fatGoal.toInt()} g")
        // The water goal is divided by 1000.0, so it prints as a Double: 2200 ml shows as "2.2 L".
        Text("Fibres ${d.fiber.toInt()} / ${d.fiberGoal.toInt()} g · Eau ${d.waterGoalMl / 1000.0} L"); d.meals.forEach { Text("${it.name} · ${it.calories.toInt()} kcal") }
    }
    NutryCard { Text("Cette semaine", fontWeight = FontWeight.Bold); Text("${d.weeklyCount} séance(s) · ${formatDuration(d.weeklyDuration)}") }
    NutryCard { Text("Mes routines", fontWeight = FontWeight.Bold); d.routines.forEach { Text(it.name) } }
    NutryCard { Text("Séances récentes", fontWeight = FontWeight.Bold); d.recentSessions.forEach { Text("${it.name} · ${it.detail}") } }
    // The button only asks the view model; the new figures reach this section through state.
    OutlinedButton(onClick = { session.refreshDashboard() }) { Text("Actualiser") }
}

@Composable private fun CommunityPart(session: SessionViewModel, state: AppUiState) {
    // LaunchedEffect(Unit) runs each time this section enters composition, so returning to the tab
    // fetches the feeds again.
    LaunchedEffect(Unit) { session.refreshCommunity() }
    var query by rememberSaveable { mutableStateOf("") }
    // Every keystroke stores the query and sends the raw text, spaces included, to searchMembers.
    // The results come back in state.memberSearch.
    OutlinedTextField(query, { query = it; session.searchMembers(it) }, Modifier.fillMaxWidth(), label = { Text("Rechercher un membre") }, singleLine = true)
    // Search results are drawn before the community check, so they show even while the feed is
    // still loading.
    state.memberSearch.forEach { MemberRow(session, it) }
    val c = state.community ?: run { Text("Synchronisation…"); return }
    NutryCard { Text("En direct", fontWeight = FontWeight.Bold); c.live.forEach { Text("${it.name} · ${it.typeLabel} · ${it.session}") } }
    // Each button sends the workout's id; the reaction count in the row's subtitle changes only
    // when new community state arrives.
    NutryCard { Text("Séances", fontWeight = FontWeight.Bold); c.workouts.forEach { w -> FeedRow(w); TextButton(onClick = { session.react(w.id) }) { Text("💪 Bravo ${w.author}") } } }
    // Three feeds share one layout: each pair of a title and a card list becomes one card.
    listOf("Repas" to c.meals, "Courses" to c.runs, "Sorties vélo" to c.rides).forEach { (title, cards) -> NutryCard { Text(title, fontWeight = FontWeight.Bold); cards.forEach { FeedRow(it) } } }
    NutryCard { Text("Nouveaux membres", fontWeight = FontWeight.Bold); c.members.forEach { MemberRow(session, it) } }
    OutlinedButton(onClick = { session.refreshCommunity() }) { Text("Actualiser") }
}

@Composable private fun FeedRow(card: FeedCard) { Text("${card.author} · ${card.title}"); Text(card.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant) }

@Composable private fun MemberRow(session: SessionViewModel, member: MemberCard) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The username shows with @ only when it is non-null. The same follow call is made
        // whichever label the followed flag selects.
        Text(member.name + (member.username?.let { " · @$it" } ?: "")); TextButton(onClick = { session.follow(member) }) { Text(if (member.followed) "Ne plus suivre" else "Suivre") }
    }
}

@Composable private fun StatsPart(session: SessionViewModel, state: AppUiState) {
    // As in the community tab, the statistics are fetched each time this tab enters composition.
    LaunchedEffect(Unit) { session.refreshStats() }
    val s = state.stats ?: run { Text("Synchronisation…"); return }
    NutryCard { Text("${s.workoutCount} séance(s) · ${formatDuration(s.totalDuration)}", fontWeight = FontWeight.Bold); Text("Volume ${s.totalVolume.toInt()} kg · ${s.activeWeeks} semaine(s) active(s)") }
    NutryCard { Text("Records", fontWeight = FontWeight.Bold); s.records.forEach { Text("${it.name} · ${it.detail}") } }
    NutryCard { Text("Dernières séances", fontWeight = FontWeight.Bold); s.recent.forEach { Text("${it.name} · ${it.detail}") } }
    OutlinedButton(onClick = { session.refreshStats() }) { Text("Actualiser") }
}

@Composable private fun SettingsPart(session: SessionViewModel, state: AppUiState) {
    // Health Connect's own permission screen; its answer, granted or not, is followed by a reading.
    val health = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { session.refreshHealth() }
    // The chip whose value equals state.appearance is selected, and a tap sends the value
    // ("system", "light" or "dark"), not the label.
    NutryCard { Text("Apparence", fontWeight = FontWeight.Bold); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("system" to "Système", "light" to "Clair", "dark" to "Sombre").forEach { (value, label) -> FilterChip(state.appearance == value, { session.setAppearance(value) }, label = { Text(label) }) } } }
    // The wearable choice comes from the dashboard's server value, so before the dashboard loads
    // fromServer receives null.
    val source = WearablePolicy.fromServer(state.dashboard?.wearableSource)
    NutryCard {
        // One chip is drawn for each WearableChoice entry, and only the one equal to source is
        // selected.
        Text("Source des données portables", fontWeight = FontWeight.Bold); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { WearableChoice.entries.forEach { choice -> FilterChip(source == choice, { session.setWearable(choice) }, label = { Text(WearablePolicy.label(choice)) }) } }
        state.whoopMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }; TextButton(onClick = { session.explainWhoop() }) { Text("Pourquoi WHOOP ?") }
    }
    NutryCard {
        Text("Fréquence cardiaque", fontWeight = FontWeight.Bold)
        // Each reading is drawn only when non-null, while the status line is drawn whenever heart
        // data exists.
        state.heart?.let { h -> h.beatsPerMinute?.let { Text("Dernière mesure : $it bpm") }; h.resting?.let { Text("Au repos : $it bpm") }; h.stepsToday?.let { Text("Pas aujourd’hui : $it") }; Text(h.status) }
        Button(onClick = { health.launch(session.healthPermissions) }) { Text("Lire Health Connect") }
    }
    OutlinedButton(onClick = { session.signOut() }, Modifier.fillMaxWidth()) { Text("Se déconnecter") }
}
