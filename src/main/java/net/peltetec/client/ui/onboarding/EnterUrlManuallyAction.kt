package net.peltetec.client.ui.onboarding

import androidx.compose.runtime.MutableState

/**
 * Hands the manually entered URL to the model as a plain String.
 */
internal suspend fun OnboardingViewModel.enterUrlManuallyAction(url: MutableState<String>) {
    // Reads the field once, when called; later typing is not passed on.
    enterManually(url.value)
}
