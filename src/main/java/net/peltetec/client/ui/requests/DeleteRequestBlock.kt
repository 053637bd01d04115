/*
 * Suspending action that deletes the pending request by identity and returns the service's
 * message, or null, unchanged.
 */
package net.peltetec.client.ui.requests

import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.PendingRequest

internal class DeleteRequestBlock(private val graph: AppGraph, private val request: PendingRequest) : suspend () -> String? {
  override suspend fun invoke(): String? = graph.requests.delete(request.identity)
}
