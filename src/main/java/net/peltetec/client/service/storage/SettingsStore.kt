package net.peltetec.client.service.storage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import net.peltetec.client.model.NotificationPreview

/**
 * Plain app settings, persisted in a [KeyValueStore].
 */
class SettingsStore(private val kv: KeyValueStore) {

    /**
     * Trimmed on write, so blank input is stored as an empty string, not null.
     */
    var serverUrl: String?
        get() = kv.getString("serverURL")
        set(v) = kv.putString("serverURL", v?.trim())

    var displayName: String?
        get() = kv.getString("displayName")
        set(v) = kv.putString("displayName", v)

    /**
     * Written asynchronously; beginWipe resets this key synchronously together with wipePending.
     */
    var onboardingComplete: Boolean
        get() = kv.getBoolean(ONBOARDING_COMPLETE)
        set(v) = kv.putBoolean(ONBOARDING_COMPLETE, v)

    /**
     * Wipe-in-progress flag. Written synchronously, and kept by [clearAll].
     */
    var wipePending: Boolean
        get() = kv.getBoolean(WIPE_PENDING)
        set(v) = kv.putBooleanNow(WIPE_PENDING, v)

    /** Stored public identity key, or null when unset. */
    var ownIdentityKey: String?
        get() = kv.getString("ownIdentityKey")
        set(v) = kv.putString("ownIdentityKey", v)

    /** Stored public agreement key, or null when unset. */
    var ownAgreementKey: String?
        get() = kv.getString("ownAgreementKey")
        set(v) = kv.putString("ownAgreementKey", v)

    /** This device's key card, or null until one is stored. */
    var ownDeviceKeyCard: String?
        get() = kv.getString("ownDeviceKeyCard")
        set(v) = kv.putString("ownDeviceKeyCard", v)

    /** Time of the last device-key replacement, or null if there was none. */
    var deviceKeyReplacedAt: Long?
        get() = kv.getString("deviceKeyReplacedAt")?.toLongOrNull()
        set(v) = kv.putString("deviceKeyReplacedAt", v?.toString())

    /** Count of consecutive launches whose stored state could not be read; a count of 0 or
     *  less is stored as absent. */
    var unreadableLaunches: Int
        get() = kv.getString("unreadableLaunches")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        set(v) { kv.putString("unreadableLaunches", v.takeIf { it > 0 }?.toString()) }

    /**
     * Stored by enum name, so renaming a constant makes old values fall back to LIGHT; a missing
     * or unknown name reads as LIGHT instead of throwing.
     */
    var appearance: Appearance
        get() = kv.getString("appearance")
            ?.let { stored -> runCatching { Appearance.valueOf(stored) }.getOrNull() }
            ?: Appearance.LIGHT
        set(v) = kv.putString("appearance", v.name)

    /** Latest call activity the user has acknowledged; 0 = never looked. */
    var callsSeenAt: Long
        get() = kv.getString(CALLS_SEEN_AT)?.toLongOrNull() ?: 0
        set(v) = kv.putString(CALLS_SEEN_AT, v.toString())

    /** Opt-in 1080p outgoing call video. */
    var videoQuality1080: Boolean
        get() = kv.getBoolean(VIDEO_QUALITY_1080)
        set(v) = kv.putBoolean(VIDEO_QUALITY_1080, v)

    /** Whether the fullscreen-call prompt has been shown. */
    var fullScreenAsked: Boolean
        get() = kv.getBoolean(FULL_SCREEN_ASKED)
        set(v) { kv.putBoolean(FULL_SCREEN_ASKED, v) }

    /** Opt-in incognito keyboard. */
    var incognitoKeyboard: Boolean
        get() = kv.getBoolean(INCOGNITO_KEYBOARD)
        set(v) { kv.putBoolean(INCOGNITO_KEYBOARD, v) }

    /** Opt-in extra traffic protection. */
    var extraTrafficProtection: Boolean
        get() = kv.getBoolean(EXTRA_TRAFFIC)
        set(v) { kv.putBoolean(EXTRA_TRAFFIC, v) }

    /**
     * Defaults to true when unset. The setter writes storage first, then publishes to the flow.
     */
    var autoPreviews: Boolean
        get() = kv.getBoolean(AUTO_PREVIEWS, true)
        set(v) {
            kv.putBoolean(AUTO_PREVIEWS, v)
            autoPreviewsState.value = v
        }
    /**
     * Seeded from storage at construction with the same default true as the getter, so both agree
     * before any write.
     */
    private val autoPreviewsState = MutableStateFlow(kv.getBoolean(AUTO_PREVIEWS, true))
    /** Hot view of [autoPreviews], updated by its setter and by [clearAll]. */
    val autoPreviewsFlow: StateFlow<Boolean> =
        autoPreviewsState.asStateFlow()

    /**
     * Defaults to true when unset.
     */
    var autoUpdateCheck: Boolean
        get() = kv.getBoolean(AUTO_UPDATE_CHECK, true)
        set(v) { kv.putBoolean(AUTO_UPDATE_CHECK, v) }

    /** Whether to keep receiving while the app is in the background. */
    var backgroundReceive: Boolean
        get() = kv.getBoolean(BACKGROUND_RECEIVE, true)
        set(v) { kv.putBoolean(BACKGROUND_RECEIVE, v) }

    /**
     * Defaults to false when unset.
     */
    var backgroundIntroShown: Boolean
        get() = kv.getBoolean(BACKGROUND_INTRO)
        set(v) { kv.putBoolean(BACKGROUND_INTRO, v) }

    /** The notification-preview choice. */
    var notificationPreview: NotificationPreview
        get() = NotificationPreview.fromStored(
            kv.getString("peltetec.notificationPreview"),
        )
        set(v) { kv.putString("peltetec.notificationPreview", v.raw) }

    /**
     * Reads 0 when never written or when the stored text is not a number.
     */
    var lastUpdateCheckMs: Long
        get() = kv.getString(LAST_UPDATE_CHECK)?.toLongOrNull() ?: 0
        set(v) { kv.putString(LAST_UPDATE_CHECK, v.toString()) }

    /** Clear everything except [wipePending] via [KeyValueStore.clearExcept], then refresh
     *  [autoPreviewsFlow] from the stored value.
     *  @return whether the clear was committed. */
    fun clearAll(): Boolean = kv.clearExcept(setOf(WIPE_PENDING)).apply {
        // The cleared autoPreviews reads back as its default; mirror that into the flow.
        autoPreviewsState.value = autoPreviews
    }

    /**
     * Marks a wipe as in progress and resets onboardingComplete in one synchronous write
     * ([KeyValueStore.putBooleansNow]).
     * @return whether the write was committed.
     */
    fun beginWipe(): Boolean = kv.putBooleansNow(mapOf(WIPE_PENDING to true, ONBOARDING_COMPLETE to false))

    /**
     * These strings are persisted keys; changing one orphans the value already stored under the
     * old key.
     */
    private companion object {
        const val AUTO_PREVIEWS = "peltetec.autoPreviews"
        const val AUTO_UPDATE_CHECK = "peltetec.autoUpdateCheck"
        const val BACKGROUND_INTRO = "peltetec.backgroundIntroShown"
        const val BACKGROUND_RECEIVE = "peltetec.backgroundReceive"
        const val CALLS_SEEN_AT = "peltetec.callsSeenAt"
        const val EXTRA_TRAFFIC = "extra_traffic_protection"
        const val FULL_SCREEN_ASKED = "peltetec.fullScreenAsked"
        const val INCOGNITO_KEYBOARD = "peltetec.incognitoKeyboard"
        const val LAST_UPDATE_CHECK = "peltetec.lastUpdateCheck"
        // Also written by beginWipe, in the same synchronous commit as WIPE_PENDING.
        const val ONBOARDING_COMPLETE = "hasCompletedOnboarding"
        const val VIDEO_QUALITY_1080 = "peltetec.videoQuality1080"
        // The only key clearAll keeps, so a wipe can still be detected after the clear.
        const val WIPE_PENDING = "wipePending"
    }
}
