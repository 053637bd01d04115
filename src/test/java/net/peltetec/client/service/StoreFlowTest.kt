package net.peltetec.client.service

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** A screen's store flow while a reset closes the store under it (issues 21 and 25). */
class StoreFlowTest {
    @Test
    fun aFlowWhoseStoreClosesForAWipeEndsQuietlyWhileOtherFailuresStillThrow() {
        assertEquals(listOf(1), runBlocking { storeFlow { flow { emit(1); throw ClosedForWipeException() } }.toList() })
        assertThrows(IllegalStateException::class.java) {
            runBlocking { storeFlow { flow<Int> { throw IllegalStateException("disk full") } }.toList() }
        }
        // A query already running when the store closes fails as the closed pool; the fence tells.
        val poolClosed = IllegalStateException("Cannot perform this operation because the connection pool has been closed.")
        assertEquals(listOf(1), runBlocking { storeFlow({ true }) { flow { emit(1); throw poolClosed } }.toList() })
    }
}
