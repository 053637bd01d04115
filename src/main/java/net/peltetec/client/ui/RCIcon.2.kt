package net.peltetec.client.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import kotlin.math.max
import kotlin.math.min

/**
 * Draws [icon]'s elements, scaled from their 48-unit design square and
 * centered in a [size] box. Knockouts clear earlier strokes, so the canvas
 * is composited offscreen.
 */
@Composable
fun RCIconView(
    icon: RCIcon,
    size: Dp,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val elements = icon.elements
    Canvas(
        modifier
            .size(size)
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    ) {
        // The shorter side sets the scale, so a non-square box centers the icon. A 96×120 px box
        // gives unit 2, offset (0, 12), and a 5.2 px regular stroke unless the minimum is larger.
        val side = min(this.size.width, this.size.height)
        val unit = side / 48f
        // Regular stroke in pixels, never thinner than the minimum stroke.
        val regular = max(RCIcon.minimumStroke.toPx(), side * 2.6f / 48f)
        // Knockout ring: the stroke plus clearance around its outer edge.
        val knockout = regular + 4.4f * unit

        // Widths are in pixels; the canvas is scaled by [unit] when drawing.
        fun style(width: Float) = Stroke(
            width = width / unit,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )

        val half = 48f * unit / 2
        translate(this.size.width / 2 - half, this.size.height / 2 - half) {
            // Scaling inside the translate maps design coordinates 0–48 onto the centered square.
            // It also scales stroke widths, which is why style() divides by unit.
            withTransform({ scale(unit, unit, Offset.Zero) }) {
                // Elements draw in list order, so a knockout clears only what is already drawn,
                // and later elements paint over the cleared area.
                for (element in elements) {
                    when (element) {
                        is RCIcon.Element.Stroke -> drawPath(
                            element.path,
                            color,
                            style = style(element.weight * regular),
                        )
                        is RCIcon.Element.Fill -> drawPath(element.path, color)
                        is RCIcon.Element.Knockout -> {
                            if (element.filled) {
                                // DstOut with opaque black erases the destination under the path.
                                // A filled knockout clears its interior here, and the ring below
                                // clears the margin around it.
                                drawPath(element.path, Color.Black, blendMode = BlendMode.DstOut)
                            }
                            drawPath(
                                element.path,
                                Color.Black,
                                style = style(knockout),
                                blendMode = BlendMode.DstOut,
                            )
                        }
                    }
                }
            }
        }
    }
}
