/*
 * Shows a full-width, 320 dp camera QR scanner and hands each scanned code to a ScanCodeHandler,
 * which compares it for the given contact. The two share a remembered taken flag, so only the
 * first code starts a comparison; the handler then stores the outcome and clears scanning.
 */
package net.peltetec.client.ui.contacts

import android.view.View
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.peltetec.client.core.SafetyScanResult
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.qr.QrScanner

/** Camera scanner area; hands the first scanned code to the comparison. */
internal class ScanScreenContent(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val contactId: String,
    private val view: View,
    private val scanOutcome: MutableState<SafetyScanResult?>,
    private val scanning: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    @Suppress("LongMethod")
    override fun invoke() {
        // Held with remember so the flag keeps its value across recompositions instead of
        // resetting to false.
        val taken = remember { mutableStateOf(false) }
        // Each recomposition builds a new handler, but every one shares the same taken state.
        QrScanner(
            onCode = ScanCodeHandler(scope, taken, graph, contactId, view, scanOutcome, scanning),
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp),
        )
    }
}
