package net.peltetec.client.ui.onboarding

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Identifies the join attempt a piece of async work belongs to.
 */
internal object JoinGenerationFactory : () -> MutableIntState {
    /**
     * Starts at 0; each ClearInviteErrorAction call raises it by one.
     */
    override fun invoke() = mutableIntStateOf(0)
}
