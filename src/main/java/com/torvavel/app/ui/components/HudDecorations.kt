/*
 * Supplies two small drawing pieces: a rounded, clickable text button whose fill, border and text
 * colour all come from one colour and its primary and enabled flags, and a plain filled circle
 * drawn on a Canvas.
 */
package com.torvavel.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavel.app.ui.theme.accent
import com.torvavel.app.ui.theme.surface

@Composable
fun HudButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    color: Color = accent,
) {
    // A disabled button dims the colour to 35% alpha, and that dimmed colour feeds the fill, the
    // border and the text alike.
    val effectiveColor = if (enabled) color else color.copy(alpha = 0.35f)
    val bg = if (primary) effectiveColor else surface
    // A secondary button draws its text in the colour itself over the surface fill. An enabled
    // primary button picks black or white text by the colour's luminance, so a colour with
    // luminance 0.7 gets black text.
    val fg = when {
        !primary -> effectiveColor
        !enabled -> Color.White
        else -> if (color.luminance() > 0.5f) Color.Black else Color.White
    }
    val borderModifier = if (!primary) {
        Modifier.border(1.dp, effectiveColor.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
    } else {
        Modifier
    }
    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(12.dp))
            .then(borderModifier)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = fg,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
@Composable
fun GlowDot(color: Color, modifier: Modifier = Modifier, dotSize: Dp = 10.dp) {
    Canvas(modifier = modifier) {
        // The circle is centred in the Canvas, whose size comes only from modifier; dotSize sets
        // just the radius, so 10.dp gives a 5.dp radius.
        drawCircle(color = color, radius = dotSize.toPx() / 2f)
    }
}
