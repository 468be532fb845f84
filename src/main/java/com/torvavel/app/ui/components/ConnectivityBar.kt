/*
 * Turns a ConnectivityState into a colored dot and a Spanish status line inside a rounded row with
 * the surface color. A single when picks the color and label together, testing conditions in
 * priority order so the first match wins. The chosen color then drives the GlowDot.
 */
package com.torvavel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavel.app.mesh.ConnectivityState
import com.torvavel.app.ui.theme.danger
import com.torvavel.app.ui.theme.success
import com.torvavel.app.ui.theme.surface
import com.torvavel.app.ui.theme.textPrimary
import com.torvavel.app.ui.theme.warning

/**
 * Connectivity banner with three tiers: healthy (success), a scan-only or starting
 * warning (warning), and a failure (danger).
 */
@Composable
fun ConnectivityBar(state: ConnectivityState) {
    val color: Color
    val label: String
    // Every running case is checked before lastError, so an error is shown only when the mesh is
    // not running.
    when {
        state.isRunning && !state.locationEnabled -> {
            // With Location off this device can't discover anyone, so this is
            // checked before the scan-only warning below.
            color = danger
            label = "Ubicación apagada -- este teléfono no puede detectar a nadie" +
                " (ver Ajustes)"
        }
        state.isRunning && !state.canAdvertise -> {
            // Scanning works, but this device can't advertise itself.
            color = warning
            // Plural suffix: a peerCount of 1 reads "1 activista", while 0 or 3 read "activistas".
            label = "Red activa (solo escaneo) · ${state.peerCount} activista" +
                "${if (state.peerCount == 1) "" else "s"} cerca -- " +
                "este teléfono no puede anunciarse"
        }
        // The healthy tier is reached only when the mesh is running, Location is on and
        // advertising is possible.
        state.isRunning -> {
            color = success
            label = "Red activa · ${state.peerCount} activista" +
                "${if (state.peerCount == 1) "" else "s"} cerca"
        }
        // The mesh is not running and an error was recorded. The error appears through its string
        // form.
        state.lastError != null -> {
            color = danger
            label = "Sin conexión: ${state.lastError}"
        }
        else -> {
            // If the mesh is not running and no error is recorded, it is treated as still starting
            // and shown in the warning color.
            color = warning
            label = "Iniciando red…"
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(surface, RoundedCornerShape(10.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses the same tier color as the case chosen above, so the status can be read at
        // a glance even without the text.
        GlowDot(color = color, dotSize = 8.dp)
        Spacer(Modifier.size(10.dp))
        Text(label, color = textPrimary, fontSize = 13.sp)
    }
}
