/*
 * Draws a circular avatar whose fill color comes from the alias's hash and whose center shows one
 * uppercase character taken from the alias. The same alias always gets the same color and letter,
 * and the letter scales with the avatar size.
 */
package com.torvavel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavel.app.ui.theme.accent
import com.torvavel.app.ui.theme.secondary
import com.torvavel.app.ui.theme.warning
import kotlin.math.abs

/**
 * Avatar with a deterministic color derived from the alias. It uses three theme
 * colors plus three fixed colors and renders the alias's first letter on top.
 */
private val AvatarPalette: List<Color> = listOf(
    accent,
    secondary,
    warning,
    Color(0xFF7C6FC9),
    Color(0xFFC15B7A),
    Color(0xFF3E9C7A),
)

private fun avatarColorFor(seed: String): Color {
    // In Kotlin, abs(Int.MIN_VALUE) is still negative, so that hash is mapped to 0 first.
    // Otherwise the remainder could be negative and index outside the list. Every other hash gives
    // an index from 0 to 5.
    val idx = (if (seed.hashCode() == Int.MIN_VALUE) 0 else abs(seed.hashCode())) % AvatarPalette.size
    return AvatarPalette[idx]
}

private fun initialFor(alias: String): String {
    val trimmed = alias.trim()
    // Prefers the first letter, so " 7ana" yields "A". An alias with no letters uses its first
    // character, and a blank alias yields "?".
    val first = trimmed.firstOrNull { it.isLetter() } ?: trimmed.firstOrNull() ?: '?'
    return first.uppercaseChar().toString()
}

@Composable
fun UserAvatar(alias: String, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    val bg = avatarColorFor(alias)
    Box(
        modifier = modifier
            .size(size)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initialFor(alias),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = (size.value * 0.4f).sp,
        )
    }
}
