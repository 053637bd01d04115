/*
 * Click handler for the check button that hides its content by setting the shown flag to false.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.MutableState

internal class AppRootHideOnButton(
    private val shown: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        shown.value = false
    }
}
