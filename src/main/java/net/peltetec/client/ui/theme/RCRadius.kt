package net.peltetec.client.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radii. */
object RCRadius {
    /** Card corners. */
    val card = 14.dp

    /** Message bubble corners. */
    val bubble = 16.dp

    /** Input field corners. */
    val field = 16.dp
}
