package net.peltetec.client.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path

/**
 * The shapes [RCIcon] draws, as paths in its 48-unit design grid. Each call builds a new path.
 */
internal object G {
    fun line(x1: Float, y1: Float, x2: Float, y2: Float): Path = Path().apply {
        moveTo(x1, y1)
        lineTo(x2, y2)
    }

    fun circle(cx: Float, cy: Float, r: Float): Path = Path().apply {
        addOval(Rect(cx - r, cy - r, cx + r, cy + r))
    }

    /** Corner radii go clockwise from the top left: top left, top right, bottom right, bottom left. */
    fun roundedRect(
        l: Float, t: Float, r: Float, b: Float,
        topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float,
    ): Path = Path().apply {
        addRoundRect(
            RoundRect(
                l, t, r, b,
                CornerRadius(topLeft), CornerRadius(topRight),
                CornerRadius(bottomRight), CornerRadius(bottomLeft),
            ),
        )
    }

    /** An open path through the points in order. */
    fun polyline(vararg points: Pair<Float, Float>): Path = Path().apply {
        points.forEachIndexed { i, (x, y) -> if (i == 0) moveTo(x, y) else lineTo(x, y) }
    }

    /** The message bubble: a rounded body centred on the grid with its tail at the bottom left. */
    fun frontBubble(): Path = Path().apply {
        moveTo(16f, 11f)
        lineTo(32f, 11f)
        quadraticTo(40f, 11f, 40f, 19f)
        lineTo(40f, 28f)
        quadraticTo(40f, 36f, 32f, 36f)
        lineTo(21f, 36f)
        lineTo(13f, 42f)
        lineTo(14f, 35.5f)
        quadraticTo(8f, 34f, 8f, 28f)
        lineTo(8f, 19f)
        quadraticTo(8f, 11f, 16f, 11f)
        close()
    }

    /** The logo's back bubble, up and to the right, its tail at the bottom right. */
    fun logoBack(): Path = Path().apply {
        moveTo(24f, 7f)
        lineTo(36f, 7f)
        quadraticTo(42f, 7f, 42f, 13f)
        lineTo(42f, 31f)
        lineTo(36f, 27f)
        lineTo(24f, 27f)
        quadraticTo(18f, 27f, 18f, 21f)
        lineTo(18f, 13f)
        quadraticTo(18f, 7f, 24f, 7f)
        close()
    }

    /** The logo's front bubble, down and to the left over the back one, its tail at the bottom left. */
    fun logoFront(): Path = Path().apply {
        moveTo(13f, 18f)
        lineTo(25f, 18f)
        quadraticTo(32f, 18f, 32f, 25f)
        lineTo(32f, 31f)
        quadraticTo(32f, 38f, 25f, 38f)
        lineTo(12f, 38f)
        lineTo(6f, 43f)
        lineTo(6f, 25f)
        quadraticTo(6f, 18f, 13f, 18f)
        close()
    }

    /** A handset outline: earpiece at the top left, mouthpiece at the bottom right. */
    fun handset(): Path = Path().apply {
        moveTo(12f, 7f)
        lineTo(18f, 7f)
        lineTo(21.5f, 15f)
        lineTo(17.5f, 19.5f)
        cubicTo(19.5f, 24.5f, 23.5f, 28.5f, 28.5f, 30.5f)
        lineTo(33f, 26.5f)
        lineTo(41f, 30f)
        lineTo(41f, 36f)
        quadraticTo(41f, 41f, 36f, 41f)
        cubicTo(20f, 41f, 7f, 28f, 7f, 12f)
        quadraticTo(7f, 7f, 12f, 7f)
        close()
    }
}
