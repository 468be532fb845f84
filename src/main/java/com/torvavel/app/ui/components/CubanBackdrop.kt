package com.torvavel.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import com.torvavel.app.ui.theme.flagRed
import com.torvavel.app.ui.theme.navy
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * The Cuban flag drawn as a faint backdrop: five alternating stripes, the red triangle and the
 * white star. With [vertical] the stripes run top to bottom and the triangle hangs from the top
 * edge; otherwise the stripes run left to right and the triangle sits on the left edge.
 */
@Composable
fun CubanFlagBackdrop(
    modifier: Modifier = Modifier,
    vertical: Boolean = false,
    blueColor: Color = navy,
    stripeAlpha: Float = 0.34f,
    altStripeAlpha: Float = 0.14f,
    triangleAlpha: Float = 0.26f,
    starAlpha: Float = 0.32f,
) {
    Canvas(modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val blue = blueColor.copy(alpha = stripeAlpha)
        val white = Color.White.copy(alpha = altStripeAlpha)
        if (!vertical) {
            val stripeHeight = h / 5f
            val triangleTip = w * 0.42f
            val triangle = Path().apply {
                moveTo(0f, 0f)
                lineTo(triangleTip, h / 2f)
                lineTo(0f, h)
                close()
            }
            // Stripes are drawn everywhere except under the triangle.
            clipPath(triangle, ClipOp.Difference) {
                // Even indices are blue, so the top and bottom stripes are blue, as on the flag.
                repeat(5) { index ->
                    drawRect(
                        color = if (index % 2 == 0) blue else white,
                        topLeft = Offset(0f, index * stripeHeight),
                        size = Size(w, stripeHeight),
                    )
                }
            }
            // The triangle is drawn after the stripes and outside the clip. Because the stripes
            // skip that area, the translucent red does not blend with blue or white.
            drawPath(triangle, flagRed.copy(alpha = triangleAlpha))
            // Star centre sits at 42% of the way to the triangle tip. The outer radius is 9% of
            // the height and the inner radius is 42% of the outer one. For example, h = 500 gives
            // an outer radius of 45 and an inner radius of 18.9.
            drawPath(
                starPath(Offset(triangleTip * 0.42f, h / 2f), h * 0.09f, h * 0.09f * 0.42f),
                Color.White.copy(alpha = starAlpha),
            )
        } else {
            val stripeWidth = w / 5f
            val triangleTip = h * 0.42f
            val triangle = Path().apply {
                moveTo(0f, 0f)
                lineTo(w, 0f)
                lineTo(w / 2f, triangleTip)
                close()
            }
            // Stripes are drawn everywhere except under the triangle.
            clipPath(triangle, ClipOp.Difference) {
                repeat(5) { index ->
                    drawRect(
                        color = if (index % 2 == 0) blue else white,
                        topLeft = Offset(index * stripeWidth, 0f),
                        size = Size(stripeWidth, h),
                    )
                }
            }
            drawPath(triangle, flagRed.copy(alpha = triangleAlpha))
            // Same proportions as the horizontal layout, but scaled by width, since the stripes
            // divide the width here.
            drawPath(
                starPath(Offset(w / 2f, triangleTip * 0.42f), w * 0.09f, w * 0.09f * 0.42f),
                Color.White.copy(alpha = starAlpha),
            )
        }
    }
}

/**
 * The lone star as a faint background mark. Drawn as four concentric stars, each larger one
 * fainter than the last, giving a soft glow around the base star. [centerFraction] places the
 * star as a fraction of the canvas width and height.
 */
@Composable
fun LoneStarBackdrop(
    modifier: Modifier = Modifier,
    color: Color = navy,
    alpha: Float = 0.16f,
    centerFraction: Offset = Offset(0.5f, 0.38f),
) {
    Canvas(modifier.fillMaxSize()) {
        val center = Offset(size.width * centerFraction.x, size.height * centerFraction.y)
        // Uses the shorter side so the star fits on portrait and landscape canvases alike.
        val baseRadius = min(size.width, size.height) * 0.34f
        // Pairs of (radius factor, alpha factor). The base star is drawn at full alpha and each
        // larger ring at lower alpha. With the default alpha of 0.16, the rings get 0.16, 0.08,
        // 0.0448 and 0.0224.
        listOf(1f to 1f, 1.08f to 0.5f, 1.16f to 0.28f, 1.24f to 0.14f).forEach { (radiusFactor, alphaFactor) ->
            drawPath(
                starPath(center, baseRadius * radiusFactor, baseRadius * radiusFactor * 0.42f),
                color.copy(alpha = alpha * alphaFactor),
            )
        }
    }
}

/** Five-pointed star path with its first point straight up from [center]. */
private fun starPath(
    center: Offset,
    outerRadius: Float,
    innerRadius: Float,
): Path {
    val path = Path()
    val points = 5
    // Half of 72 degrees, so outer and inner vertices alternate every 36 degrees around the
    // centre.
    val angleStep = PI / points
    // Screen y grows downward, so -PI/2 puts the first outer point directly above the centre.
    var angle = -PI / 2.0
    path.moveTo(
        center.x + (outerRadius * cos(angle)).toFloat(),
        center.y + (outerRadius * sin(angle)).toFloat(),
    )
    // Walks the remaining nine vertices, alternating inner (odd index) and outer (even index)
    // radii; close() then joins vertex 9 back to the starting point, giving ten vertices in all.
    for (index in 1 until points * 2) {
        val radius = if (index % 2 == 0) outerRadius else innerRadius
        angle += angleStep
        path.lineTo(
            center.x + (radius * cos(angle)).toFloat(),
            center.y + (radius * sin(angle)).toFloat(),
        )
    }
    path.close()
    return path
}
