/*
 * Checks the typed identity against the saved server URL. If it is accepted, this clears the error
 * and the input, clears the connection problem and reconnects without a restart. Otherwise it
 * keeps the input and shows a format hint.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.peltetec.client.service.AppGraph

/** Saves the entered key as the server identity and reconnects when it is accepted. */
internal suspend fun saveServerIdentity(
    scope: CoroutineScope,
    graph: AppGraph,
    enteredPin: MutableState<String>,
    pinError: MutableState<String?>,
    reconnecting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onBack: () -> Unit,
    refresh: MutableIntState,
    manualEntry: MutableState<Boolean>,
) {
    // A missing saved URL is passed on as an empty string.
    val url = graph.settings.serverUrl.orEmpty()
    // The check runs on the IO dispatcher, and withContext resumes in the caller's context before
    // the state below is written.
    val accepted = withContext(Dispatchers.IO) { checkPinIdentity(graph, url, enteredPin) }
    if (accepted) {
        pinError.value = null
        enteredPin.value = ""
        graph.connection.clearProblem()
        reconnect(scope, reconnecting, errorMessage, graph, onBack, refresh, manualEntry, url, restart = false)
    } else {
        pinError.value =
            "That isn't a server identity. It starts with rk:1: and has 52 more letters and digits."
    }
}
