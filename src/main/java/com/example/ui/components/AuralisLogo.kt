/*
 * Draws a white letter monogram with a small play arrowhead, centered in a square box over a
 * pulsing radial glow. One infinite transition drives two looping float animations: the scale
 * sizes the whole drawing, and the opacity scales the glow gradient's alpha stops. Turning pulsing
 * off fixes the scale at 1 and the opacity at 0.8.
 */
package com.example.ui.components

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The Auralis logo, drawn with Compose Canvas behind a pulsing radial glow.
 */
@Composable
fun AuralisLogo(
    modifier: Modifier = Modifier,
    size: Dp = 120.dp,
    pulseEnabled: Boolean = true,
    glowColor: Color = Color(0xFF38BDF8)
) {
    // Both animations share this transition, so they run on the same clock and stay in step.
    val infiniteTransition = rememberInfiniteTransition(label = "AuralisLogoGlow")
    
    // This loops between 0.96 and 1.04 every 1800 ms, then plays back in reverse, so one full
    // cycle takes 3.6 s.
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse
        ),
        label = "LogoScale"
    )

    // This uses the same timing as the scale, so the glow brightens and dims in phase with it.
    val opacity by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse
        ),
        label = "LogoGlowOpacity"
    )

    // The scale is applied to the whole drawing, glow and monogram together
    val finalScale = if (pulseEnabled) scale else 1f
    // With pulsing on, the glow's inner stop ranges from 0.4 × 0.22 = 0.088 to 0.95 × 0.22 ≈ 0.21
    // alpha. With pulsing off it stays at 0.8 × 0.22 = 0.176.
    val finalOpacity = if (pulseEnabled) opacity else 0.8f

    Box(
        modifier = modifier.size(size).scale(finalScale),
        contentAlignment = Alignment.Center
    ) {
        // Outer radial atmospheric glow, required at 1.5 × size so that the box does not shrink it
        Canvas(modifier = Modifier.requiredSize(size * 1.5f)) {
            // The gradient fades through a faint middle stop to transparent at 0.7 × size. For the
            // default 120 dp, that radius is 84 dp.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        glowColor.copy(alpha = finalOpacity * 0.22f),
                        glowColor.copy(alpha = finalOpacity * 0.05f),
                        Color.Transparent
                    ),
                    center = center,
                    radius = size.toPx() * 0.7f
                )
            )
        }

        // The A monogram
        Canvas(modifier = Modifier.size(size)) {
            // Both axes come from the same size value, so the glyph keeps its proportions at any
            // size.
            val w = size.toPx()
            val h = size.toPx()

            // Construct letter "A" symbolic path
            val path = Path().apply {
                // The outline starts at the bottom-left foot and runs clockwise. Cubic curves
                // round the foot, the apex and the right foot between the straight leg edges.
                moveTo(w * 0.15f, h * 0.85f)
                cubicTo(
                    w * 0.12f, h * 0.85f,
                    w * 0.1f, h * 0.8f,
                    w * 0.13f, h * 0.74f
                )
                lineTo(w * 0.44f, h * 0.18f)
                cubicTo(
                    w * 0.47f, h * 0.13f,
                    w * 0.53f, h * 0.13f,
                    w * 0.56f, h * 0.18f
                )
                lineTo(w * 0.87f, h * 0.74f)
                cubicTo(
                    w * 0.9f, h * 0.8f,
                    w * 0.88f, h * 0.85f,
                    w * 0.85f, h * 0.85f
                )
                // From here the outline traces the inner edge back toward the center, curving up
                // from the right foot.
                lineTo(w * 0.65f, h * 0.85f)
                cubicTo(
                    w * 0.58f, h * 0.85f,
                    w * 0.56f, h * 0.78f,
                    w * 0.51f, h * 0.71f
                )
                // This thin vertical slot, 0.02 of the width across, runs from 0.71 up to 0.52 of
                // the height.
                lineTo(w * 0.51f, h * 0.52f)
                lineTo(w * 0.49f, h * 0.52f)
                lineTo(w * 0.49f, h * 0.71f)
                cubicTo(
                    w * 0.44f, h * 0.78f,
                    w * 0.42f, h * 0.85f,
                    w * 0.35f, h * 0.85f
                )
                // Closing joins the inner curve's end at x = 0.35 back to the start at 0.15, which
                // forms the flat base of the left foot.
                close()
            }

            drawPath(path = path, color = Color.White)

            // Small play arrowhead inside the "A"
            val playPath = Path().apply {
                // The triangle points right, and its left edge sits at x = 0.47, overlapping the
                // top of the slot.
                moveTo(w * 0.47f, h * 0.5f)
                lineTo(w * 0.56f, h * 0.55f)
                lineTo(w * 0.47f, h * 0.61f)
                close()
            }

            // Drawn after the letter in the same white, so where the two overlap, the shapes merge
            // into one.
            drawPath(path = playPath, color = Color.White)
        }
    }
}
