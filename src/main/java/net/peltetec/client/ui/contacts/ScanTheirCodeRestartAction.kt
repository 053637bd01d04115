/*
 * Callable restart action that clears the held differing card, then hands the error, stopped and
 * generation states to scanTheirCodeRestart.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.peltetec.client.model.ContactCard

internal class ScanTheirCodeRestartAction(
    private val differing: MutableState<ContactCard.Validated?>,
    private val error: MutableState<String?>,
    private val stopped: MutableState<Boolean>,
    private val generation: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Cleared here because scanTheirCodeRestart is never given this state.
        differing.value = null
        scanTheirCodeRestart(error, stopped, generation)
    }
}
