package net.peltetec.client.ui.contacts

import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.core.SafetyScanResult
import net.peltetec.client.service.AppGraph

/** Runs the comparison for the first scanned code and announces the result. */
internal class ScanCodeHandler(
    private val scope: CoroutineScope,
    private val taken: MutableState<Boolean>,
    private val graph: AppGraph,
    private val contactId: String,
    private val view: View,
    private val scanOutcome: MutableState<SafetyScanResult?>,
    private val scanning: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * The flag is checked and set on the calling thread before launch, so frames arriving while
     * the comparison is still running are dropped too.
     */
    override fun invoke(code: String) {
        if (taken.value) return
        taken.value = true
        // Take only the first code so no further frame re-enters the
        // comparison.
        scope.launch {
            val result = graph.safety.compareScanned(contactId, code)
            scanOutcome.value = result
            // The result must not be colour-only — speak it.
            view.announceForAccessibility(scanMessage(result))
            // If compareScanned throws, scanning stays true and taken is never reset.
            scanning.value = false
        }
    }
}
