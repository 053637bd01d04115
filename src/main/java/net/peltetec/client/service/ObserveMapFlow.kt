/*
 * Builds the flow lazily: nothing is read from the source until collect runs, and each collect
 * starts a fresh collection of the source.
 */
package net.peltetec.client.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import net.peltetec.client.model.db.RequestWithRowId

// Maps each emitted list of request rows to [PendingRequest] models.
internal class ObserveMapFlow(
    private val source: Flow<List<RequestWithRowId>>,
    private val service: RequestService,
) : Flow<List<PendingRequest>> {
    override suspend fun collect(collector: FlowCollector<List<PendingRequest>>) {
        // The conversion happens inside ObserveMapCollector.
        source.collect(ObserveMapCollector(collector, service))
    }
}
