/*
 * Spacing steps in dp, each a multiple of four.
 */
package net.peltetec.client.ui.theme

import androidx.compose.ui.unit.dp

/** 4pt spacing scale. */
object RCSpace {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
