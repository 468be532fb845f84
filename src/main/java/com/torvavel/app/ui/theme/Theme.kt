package com.torvavel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Espaciados comunes de las pantallas. */
object AppSpacing {
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
}

/** Letra de terminal del radar. */
val terminalFontFamily: FontFamily = FontFamily.Monospace

/**
 * Only these roles are set; every other role keeps the lightColorScheme default. Background and
 * surface share one colour.
 */
private val TorvaVelColors = lightColorScheme(
    primary = accent,
    onPrimary = Color.White,
    secondary = secondary,
    onSecondary = Color.White,
    error = danger,
    background = surface,
    onBackground = textPrimary,
    surface = surface,
    onSurface = textPrimary,
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = textSecondary,
)

/** Tema Material con la paleta de la app, para diálogos, interruptores y campos de texto. */
@Composable
fun TorvaVelTheme(content: @Composable () -> Unit) {
    // Only content inside this call sees the app scheme; composables outside it get Material's
    // default colours.
    MaterialTheme(colorScheme = TorvaVelColors, content = content)
}
