package net.peltetec.client.ui.onboarding

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The result of a scanned code arrives later, from a coroutine launched in the given scope.
 */
internal class InviteCodeHandler(
    private val scope: CoroutineScope,
    private val model: OnboardingViewModel,
    private val scanRefused: MutableState<Boolean>,
    private val mode: MutableState<JoinMode>,
) : (String) -> Unit {
    // A scanned code goes through the same offerInvite door a pasted one does.
    override fun invoke(code: String) {
        scope.launch {
            if (model.offerInvite(code)) {
                // Drop an earlier refusal so it does not stay on screen after a later accepted
                // scan.
                scanRefused.value = false
                mode.value = JoinMode.CHOOSE
            } else {
                // The refusal is reported on the scanning screen itself.
                scanRefused.value = true
            }
        }
    }
}
