/*
 * Flips the strict switch, copies the new value to the pin store, and clears the connection
 * problem when strict is turned off.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState
import net.peltetec.client.service.AppGraph

/** Strict-mode switch. */
internal class ToggleStrictAction(
    private val graph: AppGraph,
    private val strict: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        strict.value = !strict.value
        graph.pins.strict = strict.value
        if (!strict.value) graph.connection.clearProblem()
    }
}
