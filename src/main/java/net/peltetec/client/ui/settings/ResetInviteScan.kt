/*
 * Builds a callback that clears the main invite error and raises the scan generation counter by
 * one.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableIntState
import net.peltetec.client.service.AppGraph

private inline fun ResetInviteScan(
    graph: AppGraph,
    inviteScanGeneration: MutableIntState,
): () -> Unit = {
    graph.mainInvites.clearError()
    inviteScanGeneration.intValue += 1
}
