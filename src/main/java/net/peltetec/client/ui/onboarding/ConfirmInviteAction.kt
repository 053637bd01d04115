/*
 * Passes the shown invite prompt to confirmInvite and suspends until done.
 */
package net.peltetec.client.ui.onboarding

import net.peltetec.client.service.RelayInviteController

internal suspend fun OnboardingViewModel.confirmShownInvite(shown: RelayInviteController.Prompt) {
    confirmInvite(shown)
}
