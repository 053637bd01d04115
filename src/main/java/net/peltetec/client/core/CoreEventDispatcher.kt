package net.peltetec.client.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Bridges core callbacks ([CoreEventHandler]) to an event Flow. [onEvent]
 * parses the per-event JSON and queues it on an unbounded Channel; the
 * collector runs downstream work without blocking the callback.
 *
 * Ordering holds because the Channel preserves order.
 *
 * [signWithDeviceKey] and [writeStateRecord] delegate to the supplied
 * [sign] and [writeState] callbacks.
 *
 * Pause / resume: a paused dispatcher neither parses nor forwards events.
 *
 * Generation stamping: every forwarded event is stamped with the generation
 * current when it arrived ([Stamped]). The collector drops the event when the
 * generation has since moved or the dispatcher has been retired, so
 * [newGeneration] invalidates events that are already queued. [retired] also
 * stops [signWithDeviceKey]/[writeStateRecord].
 */
class CoreEventDispatcher(
    private val sign: (ByteArray) -> ByteArray?,
    private val writeState: (recordKey: String, sealed: ByteArray?) -> Int,
    private val decode: (kind: Int, json: String) -> CoreEvent?,
) : CoreEventHandler {

    /** Uses [CoreEvent.Companion.decode] to parse events. */
    constructor(
        sign: (ByteArray) -> ByteArray?,
        writeState: (recordKey: String, sealed: ByteArray?) -> Int,
    ) : this(sign, writeState, CoreEvent.Companion::decode)

    /**
     * A parsed event stamped with the dispatcher generation it was enqueued
     * under.
     */
    inner class Stamped(
        private val generation: Long,
        val event: CoreEvent,
    ) {
        // Retirement is permanent, so once retired no stamp is current again, whatever its
        // generation.
        fun isCurrent(): Boolean =
            generation == this@CoreEventDispatcher.generation.get() && !retired.get()

        // Keeps the event out of string output, so logging a Stamped never prints its payload.
        override fun toString(): String = "Stamped(redacted)"
    }

    /**
     * With unlimited capacity, trySend never fails for lack of room, so the core's callback thread
     * never suspends here.
     */
    private val channel = Channel<Stamped>(capacity = Channel.UNLIMITED)
    private val generation = AtomicLong(0)
    private val paused = AtomicBoolean(false)
    private val retired = AtomicBoolean(false)
    /** Count of events queued and not yet collected. */
    private val incoming = AtomicInteger(0)

    /** Optional observer — fires synchronously on the callback thread BEFORE queueing. */
    @Volatile var onQueued: ((CoreEvent) -> Unit)? = null
    /** Fires when an event is dropped: stale at dequeue or refused by the channel. */
    @Volatile var onDropped: ((CoreEvent) -> Unit)? = null

    /**
     * Stamped events that are still current when dequeued.
     */
    val stampedEvents: Flow<Stamped> = flow {
        // The flow is cold and reads one shared channel: nothing is dequeued until it is
        // collected, and two collectors would split the events between them.
        channel.receiveAsFlow().collect { stamped ->
            try {
                // A throwing onDropped is swallowed so one bad observer cannot end collection; an
                // exception from emit still propagates, after the finally runs.
                if (stamped.isCurrent()) emit(stamped)
                else try { onDropped?.invoke(stamped.event) } catch (ignored: Throwable) {}
            } finally {
                // An event is "incoming" only while it is still queued.
                // Decrement on ANY dequeue outcome (forwarded, dropped-stale,
                // or exception).
                incoming.decrementAndGet()
            }
        }
    }

    /** The current events with their stamps stripped. */
    val events: Flow<CoreEvent> = stampedEvents.map { it.event }

    /** True while parsed events are still queued and not yet collected downstream. */
    fun hasIncomingWork(): Boolean = incoming.get() > 0

    /** Stamp of the current generation: true only while this generation is live. */
    fun currentStamp(): () -> Boolean {
        // Captured once, at call time; the returned check turns false after the next newGeneration
        // or retire and never turns true again.
        val stamp = generation.get()
        return { stamp == generation.get() && !retired.get() }
    }

    /**
     * Only gates new arrivals; events already queued are still forwarded if their generation is
     * current.
     */
    fun pause() {
        paused.set(true)
    }

    fun resume() {
        paused.set(false)
    }

    /** Starts a new generation, invalidating events stamped with earlier ones. */
    fun newGeneration(): Long = generation.incrementAndGet()

    /** Permanent benching: no forwarding and no keystore effects. Instance is dead. */
    fun retire() {
        // Does not close the channel; queued events are dropped at dequeue because isCurrent is
        // now false.
        retired.set(true)
    }

    /**
     * Callback invoked by the core for each event. Capture the dispatcher
     * generation BEFORE parsing — a payload that straddles a switch must be
     * stamped with the generation it arrived in, not whatever is current when
     * parsing finishes. Events are forwarded only while that generation is
     * still live at dequeue.
     */
    override fun onEvent(kind: Int, json: String) {
        // Errors must not propagate out of the callback.
        runCatching {
            // Stamp BEFORE the paused gate and BEFORE parsing.
            val gen = generation.get()
            // Events that arrive while paused are discarded, not held for resume.
            if (paused.get()) return
            if (retired.get()) return
            // A payload that decodes to null is dropped without calling onDropped.
            val event = decode(kind, json) ?: return
            // Pre-queue observer.
            onQueued?.invoke(event)
            // incoming increments immediately on enqueue and decrements at dequeue.
            incoming.incrementAndGet()
            // The counter goes up before the send so a fast collector's decrement cannot run first
            // and briefly take it below zero.
            val accepted = channel.trySend(Stamped(gen, event)).isSuccess
            if (!accepted) {
                incoming.decrementAndGet()
                // onQueued has already fired for this event, so observers may see both calls; a
                // throw here is swallowed by runCatching.
                onDropped?.invoke(event)
            }
        }
    }

    /**
     * Signing callback invoked by the core. Errors collapse to null so a
     * thrown exception does not escape the callback; null is also returned
     * once retired or when the signature is not 64 bytes.
     */
    override fun signWithDeviceKey(message: ByteArray): ByteArray? =
        if (retired.get()) null else runCatching {
            // Any signature that is not 64 bytes long becomes null, just like a failed sign.
            sign(message)?.takeIf { it.size == 64 }
        }.getOrNull()

    /**
     * Write-through persistence callback invoked by the core.
     * Returns -1 on error or once retired.
     */
    override fun writeStateRecord(recordKey: String, sealed: ByteArray?): Int =
        if (retired.get()) -1 else runCatching { writeState(recordKey, sealed) }.getOrDefault(-1)
}
