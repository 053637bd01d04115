package net.peltetec.client.ui.onboarding

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ClearInviteErrorAction(
    private val model: OnboardingViewModel,
    private val scanRefused: MutableState<Boolean>,
    private val generation: MutableIntState,
) : () -> Unit {
    /**
     * Clears the local refusal flag and the model's invite error together, so neither screen keeps
     * a stale message.
     */
    override fun invoke() {
        scanRefused.value = false
        model.invites.clearError()
        // Start a new join attempt so work from the previous one is no longer current.
        generation.intValue++
    }
}
