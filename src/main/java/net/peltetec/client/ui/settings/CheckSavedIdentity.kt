package net.peltetec.client.ui.settings

import net.peltetec.client.service.AppGraph

/** Confirms [shown] against the saved identity for the origin of [url]; false if there is no origin. */
internal fun checkSavedIdentity(graph: AppGraph, url: String, shown: String): Boolean {
    // Without an origin the result is false and saved identities are not consulted.
    val origin = graph.pins.originOf(url) ?: return false
    return graph.pins.confirmSaved(origin, shown)
}
