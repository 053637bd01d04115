package net.peltetec.client.service

import java.util.HashMap
import java.util.LinkedHashMap

class DeliveryTracker(
    private val maxEarly: Int = 256,            // bounded LRU for early acks
    private val earlyWindowMs: Long = 60_000,   // how long an ack that arrived before register() is kept
    private val registrationLifetimeMs: Long = 24 * 60 * 60_000, // how long an unacked registration is kept
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val byRemote = HashMap<String, Pair<String, Long>>()
    private val early = LinkedHashMap<String, Long>()

    // Pruning is driven by state changes (register/ack), not by a timer.
    private fun prune(now: Long) {
        early.entries.removeAll { now - it.value > earlyWindowMs }
        // An unacked registration older than a day is dropped; a later ack is then buffered as
        // early.
        byRemote.entries.removeAll { now - it.value.second > registrationLifetimeMs }
    }

    // Returns true if the ack already arrived (caller applies the status change itself).
    fun register(remoteId: String, localId: String): Boolean = synchronized(this) {
        val now = clock()
        prune(now)
        // Keys are lowercased so register and ack match ids that differ only in case.
        val key = remoteId.lowercase()
        // A consumed early ack stores no registration, so each id settles once.
        if (early.remove(key) != null) {
            true
        } else {
            byRemote[key] = localId to now
            false
        }
    }

    // Returns the local id of the registered send, or null (early ack buffered / duplicate).
    fun ack(remoteId: String): String? = synchronized(this) {
        val now = clock()
        prune(now)
        val key = remoteId.lowercase()
        val local = byRemote.remove(key)?.first
        if (local == null) {
            // Removing before reinserting moves a repeated early ack to the newest end, so
            // eviction drops the oldest first.
            early.remove(key)
            early[key] = now
            while (early.size > maxEarly) early.remove(early.keys.first())
        }
        local
    }

    @Synchronized fun reset() {
        byRemote.clear()
        early.clear()
    }
}
