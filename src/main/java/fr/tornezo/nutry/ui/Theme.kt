package fr.tornezo.nutry.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Accent de l'entraînement (progression, sélection). */
val training = Color(0xFF0E9F8B)
/** Début du dégradé de connexion. */
val leaf = Color(0xFF3A9D4F)
/** Fin du dégradé de connexion. */
val deepBlue = Color(0xFF173A6B)
/** Texte sombre posé sur fond blanc. */
val inkLight = Color(0xFF15202B)

/** Thème Material 3 : « system » suit le mode sombre de l'appareil, « light » et « dark » l'imposent. */
@Composable fun NutryTheme(appearance: String, content: @Composable () -> Unit) {
    val dark = when (appearance) { "light" -> false; "dark" -> true; else -> isSystemInDarkTheme() }
    MaterialTheme(if (dark) darkColorScheme(primary = training) else lightColorScheme(primary = training)) { Surface(color = MaterialTheme.colorScheme.background, content = content) }
}

/** Carte de section : une carte Material 3 et une colonne avec marges. */
@Composable fun NutryCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }
}
