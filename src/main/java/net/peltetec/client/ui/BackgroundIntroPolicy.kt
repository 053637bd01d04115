/*
 * Decides whether the one-time background intro shows: only outside demo, after onboarding, and
 * before it is marked shown.
 */
package net.peltetec.client.ui

import net.peltetec.client.service.storage.SettingsStore

object BackgroundIntroPolicy {
    /**
     * A true demo flag returns false before any setting is read.
     */
    fun shows(settings: SettingsStore, demo: Boolean): Boolean = !demo &&
        settings.onboardingComplete && !settings.backgroundIntroShown
}
