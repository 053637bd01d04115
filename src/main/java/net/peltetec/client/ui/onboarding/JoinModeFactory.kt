package net.peltetec.client.ui.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * The join step starts at the mode choice.
 */
internal object JoinModeFactory : () -> MutableState<JoinMode> {
    /**
     * InviteCodeHandler also returns the mode here after an accepted code.
     */
    override fun invoke() = mutableStateOf(JoinMode.CHOOSE)
}
