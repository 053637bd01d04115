/*
 * Returns a handler that offers a scanned invite code off the main thread, then closes the scanner
 * if no error resulted.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.peltetec.client.service.AppGraph

internal inline fun InviteCodeHandler(
    scope: CoroutineScope,
    graph: AppGraph,
    scanningInvite: MutableState<Boolean>,
): (String) -> Unit = { code ->
    scope.launch {
        // withContext suspends until offer returns, so the error read below comes after it.
        withContext(Dispatchers.IO) {
            graph.mainInvites.offer(code)
        }
        // The scanner stays open while the offered code produced an error.
        if (graph.mainInvites.error.value == null) scanningInvite.value = false
    }
}
