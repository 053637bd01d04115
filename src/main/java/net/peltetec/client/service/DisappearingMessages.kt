package net.peltetec.client.service

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.service.storage.MediaExt
import net.peltetec.client.service.storage.MediaFiles
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.service.storage.ShareTemp
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Disappearing messages.
 *
 * ## Do cheezein, alag
 *
 * **Timer** = "naye messages kitne der baad mitenge" — contact ke hisaab se
 * yaad rehta hai.
 *
 * **Expiry** = "yeh ek message kab tak hai" — message dikhne ke BAAD ginti
 * shuru hoti hai.
 *
 * ## Purge — chhupana nahi, mitaana
 *
 * Expired message DB se DELETE + media mitao + core pe forget bhejo. Core
 * taiyaar na ho to forget baad mein [coreRestored] se jaata hai.
 *
 * @param messagesOf store har baar lazily liya jaata hai.
 * @param forgetInCore apne mitaye message ka remote-id core ko bhool jaane ke liye.
 */
class DisappearingMessages(
    private val messagesOf: () -> MessageStore,
    val timers: TimerStore,
    private val mediaOf: () -> MediaFiles,
    private val memory: MediaMemory,
    private val shareTemp: ShareTemp,
    private val forgetInCore: (String) -> Unit,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    internal val now: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    /** Blocked ho to purge aur scheduling dono ruk jaate hain. */
    private val blocked: () -> Boolean = { false },
    private val coreReady: () -> Boolean = { true },
    /** Mitaye gaye messages ke saath bulaya jaata hai. */
    private val onExpired: (List<MessageStore.Expired>) -> Unit = {},
) {
    internal val messages: MessageStore
        get() = messagesOf()

    // ----- suno -----

    /** Convo khule = is waqt jo padha hai, clock start yahi se. */
    suspend fun conversationDisplayed(contactId: String): Unit =
        withContext(io) {
            try {
                messages.startCountdown(contactId, now())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                RLog.w(LogEvent.EXPIRY_FAILED)
            }
            // Purging before scheduling lets the next expiry be read after the just-expired rows
            // are gone.
            purgeExpired()
            scheduleNextPurge()
        }

    /** Ek message dikha — usi ka countdown shuru. */
    suspend fun messageDisplayed(
        contactId: String,
        messageId: String,
    ) {
        withContext(io) {
            try {
                messages.startCountdown(contactId, now(), messageId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                RLog.w(LogEvent.EXPIRY_FAILED)
            }
            scheduleNextPurge()
        }
    }

    /** Pehla send core ne accept kiya — core ke secs se expiry lagao. */
    suspend fun firstSendAccepted(
        localId: String,
        coreSecs: Int?,
    ): Unit =
        withContext(io) {
            // With no secs from core, no expiry is set and nothing is rescheduled.
            coreSecs ?: return@withContext
            // Keeps a running deadline; an OFF timer gets none.
            FirstSendAccepted(coreSecs, this@DisappearingMessages, localId).run()
            scheduleNextPurge()
        }

    /** Apna message core ko saunp diya — apna countdown yahin se. */
    suspend fun handedOver(localId: String): Unit =
        withContext(io) {
            try {
                messages.startOwnCountdown(localId, now())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                RLog.w(LogEvent.EXPIRY_FAILED)
            }
            scheduleNextPurge()
        }

    // ----- likho -----

    /** Abhi ke active timer ke secs. */
    fun outgoingSecs(contactId: String): Int = timers.timer(contactId).secs

    /**
     * Apna intro gira — remote-id se match karke dropped mark karo. Agar
     * abhi bheja hi nahi gaya aur timer valid hai to expiry bhi lagao.
     * Milne par message ki id, warna null.
     */
    suspend fun introDropped(
        remoteId: String,
        secs: Int,
        contactId: String? = null,
    ): String? =
        withContext(io) {
            try {
                val store = messages
                val msg =
                    store.byRemoteId(remoteId.lowercase(Locale.ROOT)).firstOrNull {
                        it.isFromMe && it.isIntro && (contactId == null || it.contactId == contactId)
                    } ?: return@withContext null
                store.markIntroDropped(msg.id)
                // The expiry is only set when no send was ever attempted and secs is a valid
                // timer. A null start leaves its countdown unstarted.
                if (msg.firstAttemptAt == null && DisappearingTimer.from(secs) != null) {
                    store.setExpiry(msg.id, secs, null)
                }
                msg.id
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                RLog.w(LogEvent.EXPIRY_FAILED)
                null
            }
        }

    // ----- chhato, nahi to jhaadu -----

    /**
     * Expired messages DB se delete, phir media, memory aur core forget.
     * Delete fail ho to kuch aur nahi chhuta, bas [failedPurges] badhta hai.
     * Jin contacts ke messages gaye unki ids lautata hai.
     */
    suspend fun purgeExpired(at: Long = now()): Set<String> =
        withContext(io + NonCancellable) {
            // Purge and orphan sweep never run at the same time.
            purgeLock.withLock {
                if (blocked()) return@withContext emptySet()
                // One store instance is used for the whole run, since messages fetches a fresh one
                // on each access.
                val store = messages
                val expired =
                    try {
                        store.expired(at)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        RLog.w(LogEvent.EXPIRY_FAILED)
                        emptyList()
                    }
                if (expired.isEmpty()) return@withContext emptySet()
                val deleted =
                    try {
                        store.deleteIds(expired.map { it.id })
                        true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        RLog.w(LogEvent.EXPIRY_FAILED)
                        false
                    }
                // When the delete fails, media, memory and core are left alone because the rows
                // still exist. The count feeds the scheduling backoff.
                if (!deleted) {
                    failedPurges++
                    return@withContext emptySet()
                }
                // Any successful delete ends the backoff.
                failedPurges = 0
                try {
                    onExpired(expired)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    RLog.w(LogEvent.EXPIRY_FAILED)
                }

                val media =
                    try {
                        mediaOf()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        RLog.w(LogEvent.EXPIRY_FAILED)
                        null
                    }
                expired.forEach { message ->
                    if (media != null) {
                        try {
                            media.removeAllFor(message.id)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            RLog.w(LogEvent.EXPIRY_FAILED)
                        }
                    }
                    try {
                        memory.forget(message.id)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        RLog.w(LogEvent.EXPIRY_FAILED)
                    }
                    // Only own messages that got a remote id are forgotten in core.
                    if (message.isFromMe) {
                        message.remoteId?.let { tellCore(it) }
                    }
                }
                try {
                    // Share temp files are cleared wholesale after any purge that deleted
                    // something.
                    shareTemp.removeAll()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    RLog.w(LogEvent.EXPIRY_FAILED)
                }

                // Several expired messages from one contact give one entry.
                expired.mapTo(HashSet()) { it.contactId }
            }
        }

    // core taiyaar nahi tha to forgets yahan jama hote hain
    private val forgetOwed = LinkedHashSet<String>()

    private fun tellCore(remoteId: String) {
        if (!coreReady()) {
            // The set keeps each remote id once, in the order the forgets were owed.
            synchronized(forgetOwed) { forgetOwed.add(remoteId) }
            return
        }
        try {
            forgetInCore(remoteId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RLog.w(LogEvent.EXPIRY_FAILED)
        }
    }

    /** Core wapas aaya — bakaya forgets bhejo. */
    suspend fun coreRestored(): Unit =
        withContext(io) {
            // While core is still not ready, the owed forgets stay queued.
            if (!coreReady()) return@withContext
            // The owed ids are taken and cleared under the lock, and core is called outside it. A
            // forget that fails here is logged and not queued again.
            val owed = synchronized(forgetOwed) { forgetOwed.toList().also { forgetOwed.clear() } }
            owed.forEach {
                try {
                    forgetInCore(it)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    RLog.w(LogEvent.EXPIRY_FAILED)
                }
            }
        }

    internal fun forgetsOwed(): Int = synchronized(forgetOwed) { forgetOwed.size }

    /** Sab bhool jao — bakaya forgets, backoff aur scheduled purge. */
    fun forget() {
        synchronized(forgetOwed) { forgetOwed.clear() }
        // Clearing the fail count also drops any backoff on the next schedule.
        failedPurges = 0
        cancelScheduled()
    }

    // purge aur sweep ek saath na chalein
    private val purgeLock = Mutex()

    private val scheduleLock = Any()
    private var purgeJob: Job? = null

    /** Lagataar fail hue deletes — scheduling ka backoff inhi se. */
    @Volatile private var failedPurges = 0

    /**
     * Media jiska message DB mein nahi hai aur jiski koi file [olderThan] se
     * nayi nahi, use hatao.
     */
    suspend fun sweepOrphanMedia(olderThan: Long): Unit =
        withContext(io + NonCancellable) {
            purgeLock.withLock {
                if (blocked()) return@withContext
                val files =
                    try {
                        mediaOf()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        RLog.w(LogEvent.EXPIRY_FAILED)
                        null
                    }
                if (files == null) return@withContext
                val store = messages
                val ids =
                    try {
                        // A message's media files share the name part before the first dot, so
                        // several extensions give one id.
                        files.names().map { it.substringBefore('.') }.distinct()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        RLog.w(LogEvent.EXPIRY_FAILED)
                        emptyList()
                    }
                for (id in ids) {
                    // Only files that exist for this id are checked for age.
                    val onDisk = MediaExt.entries.mapNotNull { files.fileFor(id, it) }.filter { it.exists() }
                    // koi file abhi nayi hai to chhodo
                    if (onDisk.any { it.lastModified() >= olderThan }) continue
                    // pata na chale to message ko maujood maano
                    val known =
                        try {
                            store.exists(id)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            RLog.w(LogEvent.EXPIRY_FAILED)
                            true
                        }
                    if (!known) {
                        try {
                            files.removeAllFor(id)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            RLog.w(LogEvent.EXPIRY_FAILED)
                        }
                    }
                }
            }
        }

    /**
     * Agli expiry tak ruko (zyada se zyada 60s), delete fail hote rahe to
     * backoff, phir purge aur dobara schedule.
     */
    fun scheduleNextPurge() {
        synchronized(scheduleLock) {
            // At most one pending purge job exists; every call replaces the previous one. When
            // called from inside that job, this cancels the finishing job itself, and the new job
            // is launched on scope.
            purgeJob?.cancel()
            // When blocked, the old job is still cancelled and no new one is started.
            if (blocked()) return
            purgeJob =
                scope.launch {
                    val at =
                        try {
                            messages.nextExpiry()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // If the next expiry can't be read, nothing is scheduled until another
                            // event calls this again.
                            null
                        }
                    if (at == null) return@launch
                    // An expiry in the past gives 0, so the purge runs at once. An expiry more
                    // than 60 s away still wakes after 60 s and reschedules from a fresh
                    // nextExpiry().
                    val due = (at - now()).coerceIn(0L, MAX_PURGE_WAIT_MS)
                    val fails = failedPurges
                    val backoff =
                        if (fails == 0) {
                            0L
                        } else {
                            (FIRST_BACKOFF_MS shl (fails - 1).coerceAtMost(6)).coerceAtMost(MAX_PURGE_WAIT_MS)
                        }
                    // The extra 50 ms lands the purge just after the expiry instead of on it. With
                    // no failures the wait is the clamped due time. Failed deletes double the wait
                    // from 1 s (1 fail gives 1 s, 3 fails give 4 s). The shift stops at 6, and
                    // 1000 shl 6 = 64 s is capped to 60 s.
                    delay(maxOf(due, backoff) + 50)
                    purgeExpired()
                    scheduleNextPurge()
                }
        }
    }

    /** App khula = purge, phir checkpoint. */
    suspend fun appLaunched(): Unit =
        withContext(io) {
            purgeExpired()
            val ok =
                try {
                    messages.checkpoint()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    RLog.w(LogEvent.EXPIRY_FAILED)
                    false
                }
            // A failed or incomplete checkpoint is only logged; scheduling still goes on.
            if (!ok) RLog.w(LogEvent.DB_CHECKPOINT_INCOMPLETE)
            scheduleNextPurge()
        }

    /** App active hua = purge, phir agla schedule. */
    suspend fun appBecameActive(): Unit =
        withContext(io) {
            purgeExpired()
            scheduleNextPurge()
        }

    /** Timer badla — uska system notice lautata hai. */
    suspend fun timerChanged(
        contactId: String,
        contactName: String,
        secs: Int,
        byMe: Boolean,
    ): ChatMessage? =
        withContext(io) {
            // The timer is stored before the notice is written. If the notice fails, the new timer
            // remains.
            val notice = TimerChanged(secs, this@DisappearingMessages, contactId, contactName, byMe).run()
            scheduleNextPurge()
            notice
        }

    fun cancelScheduled() {
        synchronized(scheduleLock) {
            purgeJob?.cancel()
            purgeJob = null
        }
    }

    /** Service band — hamara scope cancel. */
    fun stop() {
        scope.cancel()
    }

    companion object {
        private const val FIRST_BACKOFF_MS = 1_000L
        private const val MAX_PURGE_WAIT_MS = 60_000L

        /** Incoming message ki expiry: receive ke ek hafte baad plus timer; timer band ho to null. */
        fun incomingExpiry(
            expireSecs: Int,
            receivedAt: Long,
        ): Long? = if (expireSecs <= 0) null else receivedAt + 604_800_000L + expireSecs * 1000L
    }
}
