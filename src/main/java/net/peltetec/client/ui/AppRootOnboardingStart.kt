package net.peltetec.client.ui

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
        if (vm.takesLinks()) graph.inbox.take()?.let { vm.receiveLink(it) }
    }
}
