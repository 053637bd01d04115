/*
 * Suspending accept action for one pending request that returns the refusal message, or null once
 * the request is accepted.
 */
package net.peltetec.client.ui.requests

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import net.peltetec.client.service.AcceptResult
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.PendingRequest

internal class AcceptRequestBlock(
  private val graph: AppGraph,
  private val request: PendingRequest,
  private val accepted: Ref.ObjectRef<String>,
  private val nameState: MutableState<String>,
  private val namingState: MutableState<Boolean>
) : suspend () -> String? {
  override suspend fun invoke(): String? {
    // Accepts under whatever name has been typed into nameState so far.
    return when(val result = graph.requests.accept(request.identity, nameState.value)) {
              is AcceptResult.Refused -> result.message
              is AcceptResult.Accepted -> {
                namingState.value = false
                // Stores the new contact id in the ref shared with AcceptedOrDoneCallback, which
                // then calls onAccepted instead of onDone.
                accepted.element = result.contact.id
                null
              }
            }
  }
}
