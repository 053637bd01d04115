package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState
import net.peltetec.client.service.AppGraph

/** Enters the typed identity for the origin of [url]; false if there is no origin or it is rejected. */
internal fun checkPinIdentity(graph: AppGraph, url: String, enteredPin: MutableState<String>): Boolean {
    // A URL with no origin returns false before enter is called.
    val origin = graph.pins.originOf(url) ?: return false
    return graph.pins.enter(enteredPin.value, origin)
}
