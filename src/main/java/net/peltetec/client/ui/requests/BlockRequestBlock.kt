/*
 * Suspending action that blocks the request's identity and returns the service's message, or null,
 * unchanged.
 */
package net.peltetec.client.ui.requests

import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.PendingRequest

internal class BlockRequestBlock(private val graph: AppGraph, private val request: PendingRequest) : suspend () -> String? {
  override suspend fun invoke(): String? = graph.requests.block(request.identity)
}
