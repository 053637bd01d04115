package net.peltetec.client.service

import android.graphics.Bitmap
import android.util.LruCache
import java.util.concurrent.atomic.AtomicLong

/**
 * The decoded media a thread shows, each cache LRU-bounded and emptied on
 * teardown. Each mutable [Bitmap] is erased when the cache removes it, not only
 * when [clear] empties it.
 *
 * The put operations are guarded by a [generation] counter so that a worker which read decoded
 * bytes BEFORE a teardown can't insert its result AFTER the clear. [clear] bumps the generation
 * and empties under one lock, so no put can interleave between the bump and the clear.
 */
class MediaMemory(maxThumbnails: Int = 64, forgottenRemembered: Int = FORGOTTEN_REMEMBERED) {
    /**
     * Each bitmap is wiped when it leaves this cache: on eviction, on remove, on replacement and
     * on evictAll.
     */
    val thumbnails = object : LruCache<String, Bitmap>(maxThumbnails) {
        override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) {
            // Putting the same bitmap again under its key must not wipe the one still cached.
            // Immutable or recycled bitmaps can't be erased.
            if (oldValue !== newValue && oldValue.isMutable && !oldValue.isRecycled) {
                // A bitmap recycled after the check can still make eraseColor throw; a failed wipe
                // must not break the cache operation.
                runCatching { oldValue.eraseColor(0) }
            }
        }
    }
    /** Bumped (under the lock) by [forget] and [clear]. */
    private val generationCounter = AtomicLong()

    /**
     * Ids forgotten since the last clear, each with the generation it was forgotten at.
     * Bounded: an evicted entry raises [evictedFloor], which [isCurrent] falls back to for
     * ids it no longer remembers, so a late put can't slip through an eviction.
     */
    private val forgottenAt = object : LruCache<String, Long>(forgottenRemembered) {
        override fun entryRemoved(evicted: Boolean, key: String, oldValue: Long, newValue: Long?) {
            // Only real evictions raise the floor. A second forget of a remembered id replaces the
            // entry (evicted is false), and the newer generation stays remembered.
            if (evicted && oldValue > evictedFloor) evictedFloor = oldValue
        }
    }
    /** The newest death generation that has been evicted from [forgottenAt]. */
    internal var evictedFloor = 0L
    /**
     * Bounded by the same count as the thumbnails.
     */
    val voiceInfo = LruCache<String, VoiceInfo>(maxThumbnails)
    /** Generation of the last [clear]. */
    private var clearedAt = 0L
    /**
     * Puts here are checked per id through isCurrent, not against the global counter.
     */
    val recordingLevels = LruCache<String, List<Float>>(maxThumbnails)

    /** Playback stoppers, invoked by [forget] and [clear] while this object's lock is held. */
    @Volatile var stopIf: (String) -> Unit = {}
    @Volatile var stopAll: () -> Unit = {}

    /** Captured BEFORE starting a decode, checked again before the result is cached. */
    val generation: Long get() = generationCounter.get()

    /** Caches the thumbnail only if nothing has been forgotten or cleared since [generation] was read. */
    fun putIf(messageId: String, bmp: Bitmap, generation: Long): Boolean = synchronized(this) {
        // Any forget or clear since the read refuses this put, even a forget of another id.
        // Example: generation read as 5, then forget("b") makes the counter 6, so putIf("a", …, 5)
        // returns false.
        if (generationCounter.get() == generation) {
            thumbnails.put(messageId, bmp)
            true
        } else false
    }

    fun putVoiceIf(messageId: String, info: VoiceInfo, generation: Long): Boolean =
        synchronized(this) {
            // Same global check as putIf.
            if (generationCounter.get() == generation) {
                voiceInfo.put(messageId, info)
                true
            } else false
        }

    class VoiceInfo(val durationMs: Long, val bars: List<Float>) {
        /** Keeps the duration and waveform out of logs. */
        override fun toString(): String = "VoiceInfo(redacted)"
    }

    /**
     * Whether a result for [messageId] obtained under [generation] may still be cached:
     * no [clear] since then, and no [forget] of this id since then. Ids no longer
     * remembered are judged against [evictedFloor].
     */
    @Synchronized
    fun isCurrent(messageId: String, generation: Long): Boolean {
        // A generation read before a clear is always lower than clearedAt. Example: read 5, clear
        // sets clearedAt to 6, so 6 > 5 refuses.
        if (clearedAt > generation) return false
        // A remembered id answers for itself; the floor stands in for ids that have
        // dropped out of the bounded memory.
        val died = forgottenAt[messageId] ?: evictedFloor
        // Example: forget at counter 5 stamps 6. A put that read 5 is refused; one that read 6 or
        // later passes.
        return died <= generation
    }

    fun putRecordingLevelsIf(messageId: String, levels: List<Float>, generation: Long): Boolean =
        synchronized(this) {
            // isCurrent takes the same monitor, which is reentrant, so the check and the put are
            // atomic.
            if (isCurrent(messageId, generation)) { recordingLevels.put(messageId, levels); true }
            else false
        }

    /** Drops one message's cached data by id and stops its playback. The death generation
     *  is what [isCurrent] checks a put's own generation against. */
    @Synchronized
    fun forget(messageId: String) {
        // Stamped with a fresh generation so that puts started before this are refused.
        forgottenAt.put(messageId, generationCounter.incrementAndGet())
        // Removing the thumbnail wipes its bitmap through entryRemoved.
        thumbnails.remove(messageId); voiceInfo.remove(messageId)
        recordingLevels.remove(messageId); stopIf(messageId)
    }

    @Synchronized
    fun clear() {
        // The counter is bumped first, so every generation read before this point is refused.
        clearedAt = generationCounter.incrementAndGet()
        // evictAll reports each entry as evicted, so the floor rises to at most clearedAt - 1. A
        // put that read clearedAt or later still passes.
        forgottenAt.evictAll()
        thumbnails.evictAll(); voiceInfo.evictAll(); recordingLevels.evictAll(); stopAll()
    }

    private companion object {
        /** Default bound of the remembered forgotten ids. */
        const val FORGOTTEN_REMEMBERED = 1024
    }
}
