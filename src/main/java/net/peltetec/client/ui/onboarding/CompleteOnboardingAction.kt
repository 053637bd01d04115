/*
 * Suspends until the model's completeOnboarding call finishes.
 */
package net.peltetec.client.ui.onboarding

internal suspend fun OnboardingViewModel.completeOnboardingAction() {
    completeOnboarding()
}
