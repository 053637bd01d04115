package net.peltetec.client.ui

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max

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
