package net.peltetec.client.service

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** A screen's store flow while a reset closes the store under it (issue 21). */
class StoreFlowTest {
    @Test
    fun aFlowWhoseStoreClosesForAWipeEndsQuietlyWhileOtherFailuresStillThrow() {
        assertEquals(listOf(1), runBlocking { storeFlow { flow { emit(1); throw ClosedForWipeException() } }.toList() })
        assertThrows(IllegalStateException::class.java) {
            runBlocking { storeFlow { flow<Int> { throw IllegalStateException("disk full") } }.toList() }
        }
    }
}
