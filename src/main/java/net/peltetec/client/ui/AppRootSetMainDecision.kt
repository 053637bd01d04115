/*
 * Forces the launch decision to the main route with an existing identity.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.MutableState
import net.peltetec.client.service.LaunchDecision
import net.peltetec.client.service.LaunchRoute

internal class AppRootSetMainDecision(
    private val decision: MutableState<LaunchDecision?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites whatever decision was held, including null.
        decision.value = LaunchDecision(route = LaunchRoute.MAIN, identityExists = true)
    }
}
