package com.torvavel.app.ui.theme

import androidx.compose.ui.graphics.Color

// --- Paleta clara de la app ---
val accent = Color(0xFF33408F)
val secondary = Color(0xFF2E7D9A)
val warning = Color(0xFFB35C00)
val danger = Color(0xFFC62828)
val success = Color(0xFF2E7D32)
val surface = Color(0xFFF7F9FC)
val surfaceVariant = Color(0xFFE6EBF4)
val textPrimary = Color(0xFF1B2333)
val textSecondary = Color(0xFF54607A)

/** Rojo y azul de la bandera. */
val flagRed = Color(0xFFCF142B)
val navy = Color(0xFF002A8F)

// --- Burbujas de mensajes ---
val bubbleMine = Color(0xFFDCE5F8)
val bubbleTheirs = Color(0xFFFFFFFF)
/**
 * Same value as accent but a separate val, so changing accent leaves bubble accents as they are.
 */
val bubbleAccent = Color(0xFF33408F)
/**
 * Same values as textPrimary and textSecondary, also kept as separate vals.
 */
val bubbleTextPrimary = Color(0xFF1B2333)
val bubbleTextSecondary = Color(0xFF54607A)

// --- Tarjetas oscuras ---
val BorderColor = Color(0xFFC5CEDD)
val CardBg = Color(0xFF2A3447)
