/*
 * Click handler for Accept that gives act an accept block and an after-callback, along with the
 * shared busy, error and request state.
 */
package net.peltetec.client.ui.requests

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.PendingRequest

internal class AcceptRequestClick(
  private val onAccepted: Function1<String, kotlin.Unit>,
  private val onDone: Function0<kotlin.Unit>,
  private val graph: AppGraph,
  private val request: PendingRequest,
  private val nameState: MutableState<String>,
  private val namingState: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val localId: Long,
  private val requestState: MutableState<PendingRequest?>
) : Function0<kotlin.Unit> {
  override fun invoke() {
    // A fresh ref on each click. The block writes the contact id into it and the callback reads
    // it, so both must receive this same instance.
    val accepted = Ref.ObjectRef<String>()
    // If the block never sets the ref, for example on a refusal, the callback falls back to
    // onDone.
    act(onDone = onDone, scope = scope, busy = busy, err = error, graph = graph, localId = localId, reqState = requestState, after = AcceptedOrDoneCallback(accepted, onAccepted, onDone), block = AcceptRequestBlock(graph, request, accepted, nameState, namingState))
  }
}
