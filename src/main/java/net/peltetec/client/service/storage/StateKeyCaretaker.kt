package net.peltetec.client.service.storage

import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.ResealResult
import net.peltetec.client.service.keys.SecretLoad
import net.peltetec.client.service.keys.SwkGuarantee
import net.peltetec.client.service.keys.SwkVault
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog
import net.peltetec.client.util.hexToBytes

/**
 * Rotates the state key before a connect. A fresh generation is sealed under its own Keystore
 * alias, the core reseals every state record from the old key to the new one, and the older
 * generations are retired once no record needs them. The first rotation moves the records off the
 * DEK-derived legacy key.
 */
class StateKeyCaretaker(
    private val swkVault: SwkVault,
    private val stateRecords: StateRecordStore,
    private val core: CoreApi,
    private val sealer: MessageSealer,
    private val ownIk: () -> String?,
    private val lastRotationOf: () -> Long,
    private val setLastRotation: (Long) -> Unit,
    private val resealFailuresOf: (String) -> Int,
    private val recordResealFailure: (String) -> Unit,
    private val clearResealFailures: (String) -> Unit,
) {
    /**
     * Runs before each connect. A throw counts as a skipped rotation; the connect goes on and the
     * next one tries again.
     */
    fun rotateBeforeConnect() {
        // Records are resealed for our identity; without one there is nothing to keep yet.
        val ik = ownIk()?.hexToBytes() ?: return
        val generations = swkVault.generations()
        val oldKeys: List<ByteArray> =
            if (generations.size > 1) {
                // An earlier rotation left older generations behind: finish moving their records.
                generations.dropLast(1).mapNotNull { keyOf(it) }
            } else if (generations.isEmpty() || System.currentTimeMillis() - lastRotationOf() >= ROTATION_INTERVAL_MS) {
                // The current key is read before the new generation becomes the newest.
                val old = sealer.coreStateKey() ?: return
                val swk = swkVault.freshSwk()
                val level = try {
                    swkVault.createGeneration((generations.lastOrNull() ?: 0) + 1, swk)
                } finally {
                    swk.fill(0)
                }
                RLog.i(if (level == SwkGuarantee.STRONGBOX) LogEvent.SWK_ALIAS_CREATED_L1 else LogEvent.SWK_ALIAS_CREATED_TEE)
                setLastRotation(System.currentTimeMillis())
                listOf(old)
            } else {
                return
            }
        val newKey = sealer.coreStateKey() ?: return
        if (oldKeys.isEmpty()) {
            // No older generation opens, so no record can be moved off one. One that is only
            // unavailable for now may open on a later connect, so the older ones stay until then.
            newKey.fill(0)
            if (generations.dropLast(1).none { swkVault.loadSwk(it) == SecretLoad.Unavailable }) {
                retireOlder()
            }
            return
        }
        var allMoved = true
        try {
            for ((key, sealed) in stateRecords.allRecords()) {
                if (reseal(ik, oldKeys, newKey, key, sealed)) {
                    if (resealFailuresOf(key) > 0) clearResealFailures(key)
                    continue
                }
                recordResealFailure(key)
                // A record that keeps failing opens under no key we hold: shred it rather than
                // keep every old generation alive for it.
                if (resealFailuresOf(key) >= MAX_RESEAL_FAILURES && stateRecords.quarantine(key)) {
                    RLog.w(LogEvent.SWK_RECORD_QUARANTINED)
                    clearResealFailures(key)
                } else {
                    RLog.w(LogEvent.SWK_RECORD_NOT_RESEALED)
                    allMoved = false
                }
            }
        } finally {
            newKey.fill(0)
            oldKeys.forEach { it.fill(0) }
        }
        // An older generation stays readable while a record may still need it.
        if (allMoved) retireOlder()
    }

    /** True once the record is under the new key. */
    private fun reseal(ik: ByteArray, oldKeys: List<ByteArray>, newKey: ByteArray, key: String, sealed: ByteArray): Boolean {
        for (old in oldKeys) {
            when (val result = core.resealStateRecord(ik, old, newKey, key, sealed)) {
                is ResealResult.Resealed -> return stateRecords.write(key, result.sealed) == 0
                is ResealResult.AlreadyNewKey -> return true
                null -> continue
            }
        }
        return false
    }

    private fun retireOlder() {
        for (generation in swkVault.generations().dropLast(1)) {
            val level = swkVault.levelOfGeneration(generation)
            // A deferred retirement keeps the blob, so the next connect tries again.
            if (swkVault.retire(generation) && swkVault.deleteBlob(generation)) {
                RLog.i(if (level == SwkGuarantee.STRONGBOX) LogEvent.SWK_ROTATION_DONE_L1 else LogEvent.SWK_ROTATION_DONE_L3)
            }
        }
    }

    /** The core state key of an older generation, or null when it no longer opens. */
    private fun keyOf(generation: Int): ByteArray? {
        val swk = (swkVault.loadSwk(generation) as? SecretLoad.Present)?.bytes ?: return null
        return MessageSealer({ swk }, { false }) { null }.coreStateKey()
    }

    companion object {
        private const val ROTATION_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000
        private const val MAX_RESEAL_FAILURES = 3
    }
}
