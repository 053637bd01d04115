package net.peltetec.client.ui

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.LaunchDecision
import net.peltetec.client.ui.onboarding.OnboardingViewModel

internal class AppRootOnboardingStart(
    private val vm: OnboardingViewModel,
    private val decision: LaunchDecision,
    private val graph: AppGraph,
) {
    /**
     * start() runs first; a link is taken from the inbox only if takesLinks() then allows it.
     */
    suspend operator fun invoke() {
        vm.start(decision.identityExists)
        // Taking the link empties the inbox, which restarts the effect running this; the link
        // taken is still handed on.
        if (vm.takesLinks()) graph.inbox.take()?.let { withContext(NonCancellable) { vm.receiveLink(it) } }
    }
}
