/*
 * Lists the onboarding screens in the order the flow visits them.
 */
package net.peltetec.client.ui.onboarding

enum class OnboardingStep {
    WELCOME,
    CREATE_IDENTITY,
    JOIN_RELAY,
    ADD_CONTACT,
    DONE,
}
