/*
 * Draws the nearby-peer screen. It collects the discovered-peer list and the connectivity state
 * from MeshViewModel, and lays a cropped background image under a 45% tint. Everything else sits
 * in one LazyColumn. The first item holds the peer count, up to three conditional warning cards
 * and the animated radar, followed by one PeerRow per peer. RadarCanvas places each peer at an
 * angle hashed from its address and at a radius scaled from its RSSI between RSSI_NEAR and
 * RSSI_FAR, so the same list drives both the radar and the rows below it.
 */
package com.torvavel.app.ui.screens

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Typeface
import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavel.app.R
import com.torvavel.app.mesh.BleMeshManager.DiscoveredPeer
import com.torvavel.app.ui.MeshViewModel
import com.torvavel.app.ui.components.HudButton
import com.torvavel.app.ui.theme.AppSpacing
import com.torvavel.app.ui.theme.accent
import com.torvavel.app.ui.theme.danger
import com.torvavel.app.ui.theme.flagRed
import com.torvavel.app.ui.theme.surface
import com.torvavel.app.ui.theme.terminalFontFamily
import com.torvavel.app.ui.theme.textPrimary
import com.torvavel.app.ui.theme.textSecondary
import com.torvavel.app.ui.theme.warning
import kotlin.math.cos
import kotlin.math.sin

/** Rango aproximado para mapear la señal BLE (dBm) a la distancia del radar. */
private const val RSSI_FAR = -95f   // en el borde del radar
/**
 * Together with RSSI_FAR this spans 55 dB. RadarCanvas clamps readings outside the span, so -30
 * dBm still sits at 10% of the radius and -100 dBm at 95%.
 */
private const val RSSI_NEAR = -40f  // pegado al centro

// --- Paleta del radar ---
private val RadarScreenBackground = Color(0xFFDCE3F0)
/**
 * Fill of the square box behind RadarCanvas, clipped to a circle. The canvas paints its own disc
 * on top, so this colour only shows in the margin outside maxRadius * 1.04.
 */
private val RadarFaceBackground = Color(0xFFB9C6E0)
/**
 * Also converted to ARGB for the blip labels, which are drawn through the native canvas Paint
 * rather than a Compose Text.
 */
private val RadarTextPrimary = Color(0xFF1B2333)
private val RadarTextSecondary = Color(0xFF54607A)

@Composable
fun RadarScreen(viewModel: MeshViewModel) {
    // Both flows are collected as state, so a new peer list or connectivity value recomposes the
    // screen. peers is passed unchanged to the radar and to the row list.
    val peers by viewModel.discoveredPeers.collectAsState()
    val connectivity by viewModel.connectivity.collectAsState()
    // Read here because LocalContext can only be read during composition, while startActivity runs
    // later inside the click callbacks.
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(RadarScreenBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first so every later child stacks above it. Crop fills the screen and cuts off the
        // overflow while keeping the image's aspect ratio.
        Image(
            painter = painterResource(R.drawable.radar_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A 45% wash of the screen colour over the image, so the text and radar drawn above it
        // keep their contrast.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(RadarScreenBackground.copy(alpha = 0.45f)),
        )

        // The header, warnings, radar and peer rows all scroll together in this single list.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(AppSpacing.md),
        ) {
        // This item is one block, so the warnings and the radar are composed and disposed as a
        // unit when scrolled in and out of view.
        item {
            // Example: three peers give "3 activista(s) cerca". An empty list shows the fixed text
            // instead of a zero count.
            val peersText =
                if (peers.isEmpty()) {
                    "Sin activistas detectados todavía"
                } else {
                    "${peers.size} activista(s) cerca"
                }
            Text(
                text = peersText,
                modifier = Modifier.padding(top = 2.dp, bottom = 16.dp),
                color = RadarTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = terminalFontFamily,
            )

            // Shown whenever Bluetooth is off, independent of the other two cards.
            if (!connectivity.bluetoothEnabled) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(danger.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                        .padding(12.dp)
                        .padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "El Bluetooth está apagado. Actívalo para ver y hablar con otros activistas cerca.",
                        modifier = Modifier.padding(bottom = 10.dp),
                        color = danger,
                        fontSize = 13.sp,
                    )
                    // ACTION_REQUEST_ENABLE asks the system to show its prompt. The result is not
                    // read here, so the card only goes away when connectivity reports
                    // bluetoothEnabled again.
                    HudButton(
                        text = "Activar Bluetooth",
                        onClick = {
                            context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // Shown only while running with advertising unavailable. When not running, this card
            // stays hidden even if canAdvertise is false.
            if (connectivity.isRunning && !connectivity.canAdvertise) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(warning.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                        .padding(12.dp)
                        .padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Si el límite es del hardware no hay nada que reintentar: solo se muestra el
                    // mensaje, sin los botones "Reintentar ahora"/"Ajustes de Bluetooth".
                    Text(
                        text = if (connectivity.advertiseHardwareLimited) {
                            "Este teléfono en concreto no puede anunciarse por Bluetooth -- es una limitación de su hardware, no un fallo de la app. Igual puedes ver a otros activistas, escribirles y recibir mensajes con normalidad: solo no te van a poder encontrar ellos primero a ti."
                        } else {
                            "Los demás activistas no pueden verte todavía, pero tú sí puedes verlos y escribirles con normalidad. Lo estamos intentando arreglar solos; si sigue igual, prueba esto:"
                        },
                        modifier = Modifier.padding(bottom = if (connectivity.advertiseHardwareLimited) 0.dp else 10.dp),
                        color = warning,
                        fontSize = 13.sp,
                    )
                    // The retry and settings buttons only appear when the limit is not a hardware
                    // one, matching the zero bottom padding given to the text above in that case.
                    if (!connectivity.advertiseHardwareLimited) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // weight(1f) on both buttons splits the row evenly, with 6 dp on each
                            // side of the gap between them.
                            HudButton(
                                text = "Reintentar ahora",
                                onClick = { viewModel.retryAdvertisingNow() },
                                modifier = Modifier.weight(1f).padding(end = 6.dp),
                                color = warning,
                            )
                            HudButton(
                                text = "Ajustes de Bluetooth",
                                onClick = {
                                    context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                                },
                                modifier = Modifier.weight(1f).padding(start = 6.dp),
                                primary = false,
                                color = warning,
                            )
                        }
                    }
                }
            }

            // Requires Bluetooth to be on, so with both Bluetooth and location off only the
            // Bluetooth card shows.
            if (connectivity.bluetoothEnabled && !connectivity.locationEnabled) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(danger.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
                        .padding(12.dp)
                        .padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "No puedes ver a nadie cerca: la Ubicación está apagada. Actívala para seguir buscando activistas.",
                        modifier = Modifier.padding(bottom = 10.dp),
                        color = Color(0xFFFF8A80),
                        fontSize = 13.sp,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        HudButton(
                            text = "Activar ubicación",
                            onClick = {
                                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            },
                            modifier = Modifier.weight(1f).padding(end = 6.dp),
                        )
                        // Lets the user ask the view model to re-check location after visiting the
                        // settings screen opened by the button beside it.
                        HudButton(
                            text = "Comprobar de nuevo",
                            onClick = { viewModel.refreshLocationStatus() },
                            modifier = Modifier.weight(1f).padding(start = 6.dp),
                            primary = false,
                        )
                    }
                }
            }

            // aspectRatio(1f) makes the box a full-width square, and CircleShape turns its
            // background into the disc that the canvas draws inside.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(RadarFaceBackground, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                RadarCanvas(peers = peers)
            }

            Text(
                text = "ABAJO LA DICTADURA",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                color = flagRed,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = terminalFontFamily,
                letterSpacing = 1.5.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Keyed by address, so rows keep their identity when the list reorders. Addresses must be
        // unique in the list, because LazyColumn requires distinct keys.
        items(peers, key = { it.address }) { peer ->
            PeerRow(peer)
        }
        }
    }
}

/**
 * One card per peer, showing its full address and the raw RSSI, for example "-67 dBm". No spacing
 * is added between consecutive cards.
 */
@Composable
private fun PeerRow(peer: DiscoveredPeer) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(surface, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = peer.address,
            color = textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = terminalFontFamily,
        )
        // The raw integer reading, unlike the radar, which clamps it into a radius.
        Text(
            text = "${peer.rssi} dBm",
            color = textSecondary,
            fontSize = 11.sp,
            fontFamily = terminalFontFamily,
        )
    }
}

/**
 * Radar de barrido: una cara de radar con anillos de rango, marcas cardinales, crosshair y un
 * haz que gira. Cada dispositivo descubierto aparece como un blip (rombo pequeño con una
 * etiqueta corta de la dirección) en un ángulo estable derivado de su dirección, a una
 * distancia derivada de su RSSI: más cerca = señal más fuerte.
 */
@Composable
private fun RadarCanvas(peers: List<DiscoveredPeer>) {
    // One transition drives both the sweep and the pulse, so they share a frame clock while each
    // follows its own spec.
    val transition = rememberInfiniteTransition(label = "radar-sweep")
    // Goes from 0 to 360 degrees every 3.2 s and restarts, about 112.5 degrees per second. It is
    // read inside the draw block, so each new value redraws the canvas.
    val sweepAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweep-angle",
    )
    // Pulso del halo de los blips, con su propio ciclo independiente del barrido.
    val pulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "blip-pulse",
    )

    val gridColor = accent.copy(alpha = 0.28f)
    val gridStrokeWidth = 1.dp
    // Width of the fading trail behind the beam, split into sweepSteps wedges of 1.5 degrees each
    // (42 / 28).
    val sweepArcDegrees = 42f
    val sweepSteps = 28
    // Remembered so the same Paint survives recomposition. Its textSize is set inside the draw
    // block, because converting sp to px needs the draw scope's density.
    val labelPaint = remember {
        Paint().apply {
            color = RadarTextPrimary.toArgb()
            isAntiAlias = true
            typeface = Typeface.MONOSPACE
        }
    }
    // Align.CENTER makes the x passed to drawText the horizontal middle of each heading label.
    val centerLabelPaint = remember {
        Paint().apply {
            color = AndroidColor.parseColor("#33408F")
            isAntiAlias = true
            typeface = Typeface.MONOSPACE
            textAlign = Paint.Align.CENTER
        }
    }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .padding(6.dp),
    ) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The headings read clockwise from the top, because each angle is shifted by -90 degrees
        // before sin and cos.
        val cardinalLabels = listOf(
            0 to "000",
            90 to "090",
            180 to "180",
            270 to "270",
        )
        // 88% of half the shorter side leaves room for the outer ring at 1.04 times this radius.
        // Example: a 300 px canvas gives maxRadius 132 and the ring at 137.28.
        val maxRadius = minOf(size.width, size.height) / 2f * 0.88f
        val center = Offset(cx, cy)
        // Disco de fondo y borde exterior del radar.
        drawCircle(color = Color(0xFFA6B6D6), radius = maxRadius * 1.04f, center = center)
        drawCircle(
            color = accent.copy(alpha = 0.9f),
            radius = maxRadius * 1.04f,
            center = center,
            style = Stroke(width = 1.4.dp.toPx()),
        )

        // Marcas angulares cada 30°, más largas en los puntos cardinales.
        for (deg in 0 until 360 step 30) {
            // The -90 shift puts 0 degrees at the top, since screen y grows downward. With it, 90
            // lands on the right.
            val rad = Math.toRadians(deg - 90.0)
            val r1 = maxRadius * 1.02f
            // Ticks point inward from r1. At multiples of 90 degrees they are 10 dp long,
            // otherwise 5 dp, giving four long ticks and eight short ones.
            val r2 = r1 - if (deg % 90 == 0) 10.dp.toPx() else 5.dp.toPx()
            val x1 = cx + (r1 * cos(rad)).toFloat()
            val y1 = cy + (r1 * sin(rad)).toFloat()
            val x2 = cx + (r2 * cos(rad)).toFloat()
            val y2 = cy + (r2 * sin(rad)).toFloat()
            drawLine(
                color = accent.copy(alpha = 0.55f),
                start = Offset(x1, y1),
                end = Offset(x2, y2),
                strokeWidth = 1.2.dp.toPx(),
            )
        }

        // Etiquetas de rumbo en los puntos cardinales.
        centerLabelPaint.textSize = 9.sp.toPx()
        val labelRadius = maxRadius * 1.14f
        cardinalLabels.forEach { (deg, label) ->
            val rad = Math.toRadians(deg - 90.0)
            val x = cx + (labelRadius * cos(rad)).toFloat()
            val y = cy + (labelRadius * sin(rad)).toFloat()
            // The fixed 4 px, not dp, moves the baseline down so the text sits roughly centred on
            // the point.
            drawContext.canvas.nativeCanvas.drawText(label, x, y + 4f, centerLabelPaint)
        }

        // Anillos de distancia (4 círculos concéntricos).
        for (i in 1..4) {
            // Rings at 25%, 50%, 75% and 100% of maxRadius. Under the blip mapping, these match
            // about -53.75, -67.5, -81.25 and -95 dBm.
            val radius = maxRadius * (i / 4f)
            drawCircle(
                color = gridColor,
                radius = radius,
                center = center,
                style = Stroke(width = gridStrokeWidth.toPx()),
            )
        }

        // Líneas cruzadas del panel.
        drawLine(
            color = accent.copy(alpha = 0.18f),
            start = Offset(center.x - maxRadius, center.y),
            end = Offset(center.x + maxRadius, center.y),
            strokeWidth = gridStrokeWidth.toPx(),
        )
        // Vertical half of the crosshair. Both lines span exactly maxRadius each way, so they stop
        // at the outer ring.
        drawLine(
            color = accent.copy(alpha = 0.18f),
            start = Offset(center.x, center.y - maxRadius),
            end = Offset(center.x, center.y + maxRadius),
            strokeWidth = gridStrokeWidth.toPx(),
        )

        // Estela del barrido: se desvanece conforme se aleja del haz.
        for (i in 0 until sweepSteps) {
            // Wedge i fades linearly from 0.16 alpha next to the beam down to about 0.0057 for
            // wedge 27.
            val trailAlpha = (1f - i.toFloat() / sweepSteps).coerceIn(0f, 1f) * 0.16f
            // Each wedge starts 1.5 degrees further back than the previous one, so the trail lags
            // behind the direction of rotation.
            val startAngle = sweepAngle - (sweepArcDegrees * i / sweepSteps)
            // Each wedge is 0.6 degrees wider than its 1.5 degree step, so neighbours overlap and
            // no gaps show between them.
            val sweepStep = sweepArcDegrees / sweepSteps + 0.6f
            drawArc(
                color = accent.copy(alpha = trailAlpha),
                startAngle = startAngle,
                sweepAngle = sweepStep,
                useCenter = true,
                topLeft = Offset(center.x - maxRadius, center.y - maxRadius),
                size = Size(maxRadius * 2f, maxRadius * 2f),
            )
        }

        // Haz principal + crosshair del centro.
        val sweepRad = Math.toRadians(sweepAngle.toDouble())
        // The beam uses sweepAngle without a -90 shift, like drawArc, where 0 degrees is at 3
        // o'clock and angles grow clockwise. Keeping both in the same frame keeps the trail
        // directly behind the beam.
        drawLine(
            color = accent,
            start = center,
            end = Offset(
                cx + (maxRadius * cos(sweepRad)).toFloat(),
                cy + (maxRadius * sin(sweepRad)).toFloat(),
            ),
            strokeWidth = 1.6.dp.toPx(),
        )
        // Fixed 12 dp ring around the centre dot. It does not scale with maxRadius.
        drawCircle(
            color = accent.copy(alpha = 0.25f),
            radius = 12.dp.toPx(),
            center = center,
            style = Stroke(width = 1.dp.toPx()),
        )
        drawCircle(
            color = accent,
            radius = 4.dp.toPx(),
            center = center,
        )

        // Blip por cada descubierto: rombo con etiqueta corta de address.
        peers.forEach { peer ->
            val angleDeg = mixToAngleDegrees(peer.address)
            val rssi = peer.rssi.toFloat()
            // Example: -67 dBm gives (-40 + 67) / 55 ≈ 0.49, about half of maxRadius. Stronger
            // signals give smaller values, and the clamp keeps every blip off the exact centre and
            // inside the outer ring.
            val rangeNorm = ((RSSI_NEAR - rssi) / (RSSI_NEAR - RSSI_FAR)).coerceIn(0.10f, 0.95f)
            val radius = maxRadius * rangeNorm
            // Like the beam, this angle has no -90 shift, so a blip is measured clockwise from 3
            // o'clock.
            val rad = Math.toRadians(angleDeg.toDouble())
            val dot = Offset(
                cx + (radius * cos(rad)).toFloat(),
                cy + (radius * sin(rad)).toFloat(),
            )

            // Halo del blip, pulsante.
            drawCircle(
                color = accent.copy(alpha = 0.12f + pulse * 0.10f),
                radius = (9f + pulse * 4f).dp.toPx(),
                center = dot,
            )

            // A rhombus with 5 dp half-diagonals, traced top, right, bottom, left around the dot.
            val diamond = Path().apply {
                val s = 5.dp.toPx()
                moveTo(dot.x, dot.y - s)
                lineTo(dot.x + s, dot.y)
                lineTo(dot.x, dot.y + s)
                lineTo(dot.x - s, dot.y)
                close()
            }
            // The same path is filled first and then stroked in white, so the outline stays
            // visible over the fill.
            drawPath(diamond, accent)
            drawPath(
                diamond,
                color = Color.White,
                style = Stroke(width = 1.dp.toPx()),
            )

            // Must be set before measureText, so the width of the label box matches the text
            // actually drawn.
            labelPaint.textSize = 10.sp.toPx()
            val label = shortAddress(peer.address)
            val labelWidth = labelPaint.measureText(label)
            // The box starts 8 dp right of the dot, is 14 dp tall and is 6 dp wider than the text.
            // Text drawn from 11 dp therefore gets 3 dp of padding on each side.
            drawRect(
                color = Color.White.copy(alpha = 0.75f),
                topLeft = Offset(dot.x + 8.dp.toPx(), dot.y - 9.dp.toPx()),
                size = Size(labelWidth + 6.dp.toPx(), 14.dp.toPx()),
            )
            // The baseline sits 2 dp below the dot, and the box spans 9 dp above to 5 dp below it,
            // so the glyphs fall inside the box.
            drawContext.canvas.nativeCanvas.drawText(
                label,
                dot.x + 11.dp.toPx(),
                dot.y + 2.dp.toPx(),
                labelPaint,
            )
        }
    }
}

/** Últimos 8 caracteres de la dirección, para la etiqueta del blip. */
private fun shortAddress(address: String): String = address.takeLast(8)

/**
 * Convierte una dirección a un ángulo (0..359) de forma determinista mediante un hash de la
 * dirección: el ángulo mostrado en el radar es decorativo y estable para cada dirección (no
 * "baila" si se refresca la lista), pero no es un rumbo geográfico real. La distancia (RSSI) sí
 * es genuina; el ángulo solo sirve para que no se monten todos en el mismo punto.
 */
private fun mixToAngleDegrees(address: String): Int {
    // String.hashCode depends only on the characters, so the same address always gives the same
    // angle across recompositions.
    var h = address.hashCode()
    // The xor-shifts fold high bits into low ones, and the multiplies spread low bits upward.
    // Addresses that differ by one character therefore land far apart.
    h = h xor (h ushr 16)
    // toInt() keeps the low 32 bits of the Long literal. Int multiplication wraps on overflow, and
    // the mixing relies on that wrap.
    h *= 0x811C9DC5.toInt()
    h = h xor (h ushr 13)
    h *= 0xC2B2AE35.toInt()
    h = h xor (h ushr 16)
    // Clearing the sign bit gives a value in 0..Int.MAX_VALUE, so % 360 returns 0..359. On a
    // negative Int the remainder could be negative.
    val positive = h and 0x7fffffff
    return positive % 360
}
