/*
 * Click handler for confirming a block: hides the confirmation dialog, then gives act a
 * block-request action with the shared busy, error and request state.
 */
package net.peltetec.client.ui.requests

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.PendingRequest

internal class BlockRequestClick(
  private val confirmBlockState: MutableState<Boolean>,
  private val graph: AppGraph,
  private val request: PendingRequest,
  private val onDone: Function0<kotlin.Unit>,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val localId: Long,
  private val requestState: MutableState<PendingRequest?>
) : Function0<kotlin.Unit> {
  override fun invoke() {
    // The dialog is closed before the action starts, so it stays shut whatever the block call
    // returns.
    confirmBlockState.value = false
    act(onDone = onDone, scope = scope, busy = busy, err = error, graph = graph, localId = localId, reqState = requestState, block = BlockRequestBlock(graph, request))
  }
}
