package net.peltetec.client.service

import java.util.Base64

import net.peltetec.client.core.RotationConfig
import net.peltetec.client.core.RotationPlan
import net.peltetec.client.service.storage.DatabaseKeyUnusable
import net.peltetec.client.service.storage.KeyValueStore
import net.peltetec.client.service.storage.MessageSealer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Durable local rotation metadata. Plain values live in [kv]; the two unreached lists are
 * sealed via the shared [MessageSealer] and stored Base64-encoded:
 *
 *  - [PENDING_KEY]: plain JSON `{newVersion,links,newIdentity,newAgreement,at,announcing}`,
 *    written before any announce. `announcing` is flipped by [markAnnouncing].
 *  - [PENDING_UNREACHED_KEY]: sealed list of peers that couldn't receive the pending rotation;
 *    adopted into [UNREACHED_KEY] on [promote].
 *
 * Threading: [lock] serializes [markReached] and [promote].
 */
class OwnRotationStore(
    private val kv: KeyValueStore,
    private val sealer: MessageSealer,
) {
    /** Serializes promote() against markReached(). */
    private val lock = Any()

    /** Version of the active own identity (default 0, never negative). */
    val identityVersion: Int get() = kv.getString(VERSION_KEY)?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val rotationLinks: String? get() = kv.getString(LINKS_KEY)
    /** When the last rotation promoted (epoch ms); null = never rotated. */
    val rotatedAtMs: Long? get() = kv.getString(ROTATED_AT_KEY)?.toLongOrNull()
    /**
     * An unopenable or corrupt blob reads as an empty list rather than failing.
     */
    val unreached: List<String> get() = openList(kv.getString(UNREACHED_KEY))

    /** A peer was reached again — drop it from the unreached list.
     *  Read+rewrite under [lock] so a concurrent promote() can't interleave between this
     *  read and write. */
    fun markReached(identity: String) {
        synchronized(lock) {
            // Lowercased because beginPending stores identities lowercased.
            val id = identity.lowercase()
            val list = unreached
            val filtered = list.filterNot { it == id }
            // Nothing is written when the peer was not listed, or when resealing fails.
            if (filtered.size != list.size) sealList(filtered)?.let { kv.putString(UNREACHED_KEY, it) }
        }
    }

    /** Three-way read of the pending record (see [PendingRead]): a record that is present but
     *  can't be parsed is reported as [PendingRead.Unreadable], not as "none". */
    fun pending(): PendingRead {
        val raw = kv.getString(PENDING_KEY) ?: return PendingRead.None
        return try {
            // A missing or wrongly typed field also throws JSONException and so reads as
            // Unreadable.
            val o = JSONObject(raw)
            PendingRead.Record(PendingRotation(
                newVersion = o.getInt("newVersion"),
                links = o.getString("links"),
                newIdentity = o.getString("newIdentity"),
                newAgreement = o.getString("newAgreement"),
                atMs = o.getLong("at"),
                announcing = o.getBoolean("announcing"),
            ))
        } catch (_: JSONException) {
            PendingRead.Unreadable
        }
    }

    /** Unreached peers of the pending rotation — adopted into the unreached list on promotion. */
    val pendingUnreached: List<String> get() = openList(kv.getString(PENDING_UNREACHED_KEY))

    val announcing: Boolean get() = when (val p = pending()) {
        PendingRead.None -> false
        PendingRead.Unreadable -> true // can't tell — assume the conservative (announcing) branch
        is PendingRead.Record -> p.rotation.announcing
    }

    /** Persist the pending record + the unreached snapshot before any announce. False = the
     *  unreached list couldn't be sealed or the write didn't reach disk. */
    fun beginPending(plan: RotationPlan, unreached: List<String>, nowMs: Long): Boolean {
        // Sealing runs first, so a sealing failure returns false before anything is written.
        val s = sealList(unreached.map { it.lowercase() }) ?: return false
        val p = PendingRotation(plan.newVersion, plan.links, plan.newIdentity, plan.newAgreement, nowMs, announcing = false)
        // The pending record and its unreached snapshot go out in a single write, so neither is
        // stored without the other from this call.
        return kv.putStringsNow(mapOf(
            PENDING_UNREACHED_KEY to s,
            PENDING_KEY to encode(p),
        ))
    }

    /** Flip the persisted pending record to announcing=true.
     *  Returns false if there is no readable pending record. */
    fun markAnnouncing(): Boolean {
        // A None or Unreadable record can't be flipped, so the call returns false.
        val p = (pending() as? PendingRead.Record)?.rotation ?: return false
        val encoded = encode(p.copy(announcing = true))
        // Written durably, like beginPending.
        return kv.putStringsNow(mapOf(PENDING_KEY to encoded))
    }

    /**
     * Both pending keys are dropped together, leaving no snapshot without its record.
     */
    fun clearPending(): Boolean = kv.putStringsNow(mapOf(PENDING_KEY to null, PENDING_UNREACHED_KEY to null))

    /**
     * Promote the pending rotation to the active state and clear both pending records in one
     * durable write. Returns false if there is no readable pending record or the write failed.
     */
    fun promote(): Boolean = synchronized(lock) {
        val p = (pending() as? PendingRead.Record)?.rotation ?: return false
        // The stored sealed string is copied as is; if it is absent, null is written and the
        // active unreached list is cleared.
        val pu = kv.getString(PENDING_UNREACHED_KEY) // already sealed
        // One write swaps in the new version, links and time, adopts the unreached list and clears
        // both pending keys; its result is what promote() returns.
        kv.putStringsNow(
            mapOf(
                VERSION_KEY to p.newVersion.toString(),
                LINKS_KEY to p.links,
                ROTATED_AT_KEY to p.atMs.toString(), // rotation clock anchor
                UNREACHED_KEY to pu,
                PENDING_KEY to null,
                PENDING_UNREACHED_KEY to null,
            ),
        )
    }

    fun canRotate(nowMs: Long): Boolean {
        // Only None allows rotation; an Unreadable record blocks it just like a real one.
        if (pending() != PendingRead.None) return false // mid-rotation — never overlap
        val since = rotatedAtMs ?: return true // never rotated
        // Example: rotated at 1_000 ms, so rotation is allowed once now reaches 86_401_000 ms.
        return nowMs - since >= INTERVAL_MS
    }

    /** Next eligible rotation time (epoch ms). Null = never rotated. */
    fun nextRotationMs(): Long? = rotatedAtMs?.plus(INTERVAL_MS)

    /** Snapshot of the active rotation state. The rotation time is given in epoch seconds. */
    fun rotationConfig(): RotationConfig = RotationConfig(
        identityVersion,
        rotationLinks,
        rotatedAtMs?.let { (it / 1000).coerceAtLeast(0) },
        unreached,
    )

    /** Clears all own-rotation record keys in one durable write. */
    fun wipe(): Boolean = kv.putStringsNow(ALL_KEYS.associateWith { null })

    /**
     * Field names must match those read in pending(), or records read back as Unreadable.
     */
    private fun encode(p: PendingRotation): String =
        JSONObject()
            .put("newVersion", p.newVersion)
            .put("links", p.links)
            .put("newIdentity", p.newIdentity)
            .put("newAgreement", p.newAgreement)
            .put("at", p.atMs)
            .put("announcing", p.announcing)
            .toString()

    // Seals the list as a JSON array and stores it Base64-encoded; null if sealing isn't possible.
    private fun sealList(list: List<String>): String? {
        return try {
            // The same context and id are used to open; changing either makes existing blobs open
            // as an empty list.
            val sealed = sealer.seal(SEAL_CONTEXT, SEAL_ID, JSONArray(list).toString().toByteArray(Charsets.UTF_8))
            if (sealed != null) Base64.getEncoder().encodeToString(sealed) else null
        } catch (_: DatabaseKeyUnusable) {
            null
        }
    }

    /** Open a sealed Base64 blob into a string list; any decode, open or JSON failure yields `[]`. */
    private fun openList(stored: String?): List<String> {
        if (stored == null) return emptyList()
        return try {
            val sealed = Base64.getDecoder().decode(stored)
            // A blob the sealer can't open reads as an empty list, just like a missing key.
            val opened = sealer.open(SEAL_CONTEXT, SEAL_ID, sealed) ?: return emptyList()
            val array = JSONArray(String(opened, Charsets.UTF_8))
            List(array.length()) { index -> array.getString(index) }
        } catch (_: IllegalArgumentException) { // malformed Base64
            emptyList()
        } catch (_: JSONException) {
            emptyList()
        } catch (_: DatabaseKeyUnusable) {
            emptyList()
        }
    }

    companion object {
        private const val VERSION_KEY = "key_identity_version"
        private const val LINKS_KEY = "key_rotation_links"
        private const val ROTATED_AT_KEY = "key_rotated_at"
        private const val UNREACHED_KEY = "key_rotation_unreached"
        private const val PENDING_KEY = "key_rotation_pending"
        private const val PENDING_UNREACHED_KEY = "key_rotation_pending_unreached"
        private const val SEAL_CONTEXT = "peltetec.keyrotation"
        private const val SEAL_ID = "unreached"
        /**
         * wipe() clears exactly these keys, so any new key must be added here too.
         */
        val ALL_KEYS: List<String> = listOf(
            VERSION_KEY, LINKS_KEY, ROTATED_AT_KEY, UNREACHED_KEY,
            PENDING_KEY, PENDING_UNREACHED_KEY,
        )

        // Rotation every 24 hours.
        const val INTERVAL_MS: Long = 24L * 60 * 60 * 1000
    }
}
