package net.peltetec.client.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import kotlin.math.max
import kotlin.math.min

enum class RCIcon {
    Message,
    Mute,
    Chats,
    Contacts,
    Settings,
    Add,
    Compose,
    Search,
    Server,
    Chevron,
    Phone,
    ;

    /**
     * The symbol as drawing elements in the design grid, in paint order. The paths are built
     * anew on every read.
     */
    internal val elements: List<Element>
        get() = when (this) {
            // A speech-bubble outline.
            Message -> listOf(Element.Stroke(G.frontBubble()))

            // Muted message: the bubble with a slash, knocked out around the slash.
            Mute -> {
                // One path serves both the knockout and the stroke, so the cleared band lines up
                // exactly with the slash. The knockout must come before the stroke, or it would
                // erase the slash.
                val slash = G.line(8f, 8f, 40f, 40f)
                listOf(
                    Element.Stroke(G.frontBubble()),
                    Element.Knockout(slash, filled = false),
                    Element.Stroke(slash),
                )
            }

            // Chats: the logo, outlined (back bubble + front bubble, knockout between).
            Chats -> listOf(
                Element.Stroke(G.logoBack()),
                Element.Knockout(G.logoFront(), filled = true),
                Element.Stroke(G.logoFront()),
            )

            // A person: head over rounded shoulders.
            Contacts -> listOf(
                Element.Stroke(G.circle(24f, 15.5f, 6.5f)),
                Element.Stroke(G.roundedRect(10f, 27f, 38f, 40f, 8f, 8f, 0f, 4f)),
            )

            // Sliders: two lines, each knocked out around its knob.
            Settings -> {
                // Each knob's knockout comes after its line and before its own stroke. That clears
                // the line under the knob and still draws the knob.
                val n1 = G.circle(31f, 17f, 4.5f)
                val n2 = G.circle(17f, 31f, 4.5f)
                listOf(
                    Element.Stroke(G.line(9f, 17f, 39f, 17f)),
                    Element.Knockout(n1, filled = true),
                    Element.Stroke(n1),
                    Element.Stroke(G.line(9f, 31f, 39f, 31f)),
                    Element.Knockout(n2, filled = true),
                    Element.Stroke(n2),
                )
            }

            // A plus centred on the 48-unit grid, with arms 12 units either side of 24.
            Add -> listOf(
                Element.Stroke(G.line(24f, 12f, 24f, 36f)),
                Element.Stroke(G.line(12f, 24f, 36f, 24f)),
            )

            // The message bubble again, with a plus inside.
            Compose -> listOf(
                Element.Stroke(G.frontBubble()),
                Element.Stroke(G.line(24f, 18f, 24f, 30f)),
                Element.Stroke(G.line(18f, 24f, 30f, 24f)),
            )

            // The handle starts at (29, 29), about 11.3 units from the lens centre, just outside
            // the radius of 11.
            Search -> listOf(
                Element.Stroke(G.circle(21f, 21f, 11f)),
                Element.Stroke(G.line(29f, 29f, 38f, 38f)),
            )

            // A server: two racks with a host dot each.
            Server -> listOf(
                Element.Stroke(G.roundedRect(9f, 9f, 39f, 22f, 5f, 5f, 0f, 5f)),
                Element.Stroke(G.roundedRect(9f, 26f, 39f, 39f, 5f, 5f, 0f, 5f)),
                Element.Fill(G.circle(16f, 15.5f, 2f)),
                Element.Fill(G.circle(16f, 32.5f, 2f)),
            )

            // A right-pointing chevron with its apex at (31, 24), the vertical centre of the grid.
            Chevron -> listOf(
                Element.Stroke(G.polyline(20f to 13f, 31f to 24f, 20f to 35f)),
            )

            // A handset.
            Phone -> listOf(Element.Stroke(G.handset()))
        }

    sealed interface Element {
        class Stroke(val path: Path, val weight: Float = 1f) : Element
        class Fill(val path: Path) : Element
        /** Clears [path] back to the background before the next element is drawn. */
        class Knockout(val path: Path, val filled: Boolean) : Element
    }

    companion object {
        /** Side of the design grid, in grid units. */
        const val GRID = 48f
        const val GRID_STROKE = 2.6f

        /** Knockout width, in grid units. */
        const val KNOCKOUT = 7f

        /**
         * At 24.dp the scaled stroke is 24 × 2.6 / 48 = 1.3dp, so this minimum applies. Scaling
         * only takes over above about 29.5dp, and at 48.dp the stroke is 2.6dp.
         */
        val minimumStroke = 1.6.dp

        /**
         * The stroke width for a symbol drawn at [size]: the grid stroke scaled to the symbol,
         * but never thinner than [minimumStroke].
         */
        fun strokeWidth(size: Dp): Dp = max(minimumStroke, size * GRID_STROKE / GRID)
    }
}

/**
 * Draws [icon]'s elements, scaled from their 48-unit design square and
 * centered in a [size] box. Knockouts clear earlier strokes, so the canvas
 * is composited offscreen.
 */
@Composable
fun RCIconView(
    icon: RCIcon,
    size: Dp,
    tint: Color,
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
                            tint,
                            style = style(element.weight * regular),
                        )
                        is RCIcon.Element.Fill -> drawPath(element.path, tint)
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
