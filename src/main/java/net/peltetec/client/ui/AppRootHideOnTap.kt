/*
 * Tap handler with the same effect as AppRootHideOnButton: it sets the shown flag to false.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.MutableState

internal class AppRootHideOnTap(
    private val shown: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        shown.value = false
    }
}
