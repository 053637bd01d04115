package net.peltetec.client.ui.onboarding

data class OnboardingState(
    val step: OnboardingStep = OnboardingStep.WELCOME,
    val busy: Boolean = false,
    val identityReady: Boolean = false,
    val fingerprint: String = "",
    /** Error message for the active step, if any. */
    val error: String? = null,
) {
    /**
     * Hides every field, fingerprint and error included, whenever the state is printed or logged.
     */
    override fun toString(): String = "OnboardingState(redacted)"
}
