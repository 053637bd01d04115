/*
 * Wraps a downstream collector so that lists of request rows reach it as PendingRequest lists.
 */
package net.peltetec.client.service

import kotlinx.coroutines.flow.FlowCollector
import net.peltetec.client.model.db.RequestWithRowId

internal class ObserveMapCollector(
    private val downstream: FlowCollector<List<PendingRequest>>,
    private val service: RequestService,
) : FlowCollector<List<RequestWithRowId>> {
    override suspend fun emit(value: List<RequestWithRowId>) {
        // The map keeps row order, and each row's localId is passed to toModel as its row id.
        downstream.emit(value.map { service.toModel(it.request, it.localId) })
    }
}
