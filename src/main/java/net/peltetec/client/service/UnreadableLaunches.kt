package net.peltetec.client.service

import net.peltetec.client.service.keys.SecretLoad
import net.peltetec.client.service.storage.SettingsStore

/**
 * Counts how many launches in a row the identity seed has been unreadable,
 * and answers when that has lasted long enough to show a recovery hint.
 */
object UnreadableLaunches {
    /** Consecutive [SecretLoad.Unavailable] launches before the hint appears. */
    const val HINT_FROM = 3

    /**
     * Updates the count for one launch and reports whether to hint. A present
     * seed resets the count; an unavailable one counts only on a new launch.
     */
    fun record(
        settings: SettingsStore,
        seed: SecretLoad,
        newLaunch: Boolean,
    ): Boolean {
        if (seed is SecretLoad.Present) {
            settings.unreadableLaunches = 0
        } else if (seed == SecretLoad.Unavailable && newLaunch) {
            settings.unreadableLaunches += 1
        }
        // For example, the third Unavailable launch in a row brings the count to 3, which meets
        // HINT_FROM and returns true.
        return seed == SecretLoad.Unavailable && settings.unreadableLaunches >= HINT_FROM
    }
}
