package net.peltetec.client.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.service.storage.KeyValueStore

/**
 * One app-wide map of disappearing-message timers, preference storage for
 * [DisappearingTimer] values.
 */
class TimerStore(private val kv: KeyValueStore) {
    /** Publishes after every change. */
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes

    /**
     * A missing entry, a non-integer string, or a value that DisappearingTimer.from maps to null
     * all read as OFF.
     */
    fun timer(contactId: String): DisappearingTimer =
        kv.getString(PREFIX + contactId)?.toIntOrNull()?.let(DisappearingTimer::from)
            ?: DisappearingTimer.OFF

    fun set(
        contactId: String,
        timer: DisappearingTimer,
    ) {
        // OFF clears the entry instead of storing a value.
        kv.putString(PREFIX + contactId, if (timer == DisappearingTimer.OFF) null else timer.secs.toString())
        // StateFlow drops equal values, so a counter bump makes every set publish, even one that
        // stores the same timer again.
        _changes.update { it + 1 }
    }

    fun isOn(contactId: String): Boolean = timer(contactId) != DisappearingTimer.OFF

    /** Forgets a contact's choice. */
    fun remove(contactId: String) = set(contactId, DisappearingTimer.OFF)

    companion object {
        // Entries are keyed as PREFIX plus contactId, so a different prefix would leave earlier
        // timers unread.
        const val PREFIX = "peltetec.disappearing."
    }
}
