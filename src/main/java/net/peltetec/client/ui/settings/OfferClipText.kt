/*
 * Offers a clip's text to the main invite flow on the IO dispatcher; the clip must be Clip.Text.
 */
package net.peltetec.client.ui.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.onboarding.Clip

internal suspend inline fun OfferClipText(graph: AppGraph, clip: Clip) {
    withContext(Dispatchers.IO) { graph.mainInvites.offer((clip as Clip.Text).text) }
}
