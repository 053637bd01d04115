package net.peltetec.client.ui.theme

import androidx.compose.runtime.Composable

/** Access to the semantic colour set from anywhere in the tree. */
object RC {
    val colors: RCColors
        /**
         * This getter is composable, so read it only during composition.
         */
        @Composable get() = LocalRCColors.current
}
