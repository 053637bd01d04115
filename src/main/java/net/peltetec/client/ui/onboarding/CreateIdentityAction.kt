/*
 * Creates an identity from the name state's value read at call time.
 */
package net.peltetec.client.ui.onboarding

import androidx.compose.runtime.MutableState

internal suspend fun OnboardingViewModel.createIdentityAction(name: MutableState<String>) {
    createIdentity(name.value)
}
