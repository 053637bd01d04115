package net.peltetec.client.service

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** A screen's store flow while a reset closes the store under it. */
class StoreFlowTest {
    @Test
    fun aFlowWhoseStoreClosesForAWipeEndsQuietlyWhileOtherFailuresStillThrow() {
        val fenced = flow { emit(1); throw ClosedForWipeException() }
        assertEquals(listOf(1), runBlocking { storeFlow { fenced }.toList() })
        assertThrows(IllegalStateException::class.java) {
            runBlocking { storeFlow { flow<Int> { throw IllegalStateException("disk full") } }.toList() }
        }
        // A query already running when the store closes fails on the closed pool instead; the
        // store's own closed-for-wipe flag tells it apart.
        val poolClosed = flow { emit(1); throw IllegalStateException("connection pool has been closed") }
        assertEquals(listOf(1), runBlocking { storeFlow({ true }) { poolClosed }.toList() })
    }
}
