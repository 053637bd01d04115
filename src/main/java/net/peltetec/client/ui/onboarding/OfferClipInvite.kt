package net.peltetec.client.ui.onboarding

/**
 * Offers the text of a pasted clip as an invite.
 */
internal suspend fun OnboardingViewModel.offerClipInvite(clip: Clip) {
    // Only a text clip is accepted; any other kind throws ClassCastException here.
    offerInvite((clip as Clip.Text).text)
}
