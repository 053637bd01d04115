package net.peltetec.client.service

import net.peltetec.client.service.keys.SecretLoad

/**
 * Where a launch goes, given the onboarding flag, the seed load and whether a
 * rotation is owed.
 */
data class LaunchDecision(
    val route: LaunchRoute,
    /**
     * `false` only when the seed is absent.
     */
    val identityExists: Boolean,
    /**
     * Set by callers when `Unavailable` recurs; [decide] never sets it.
     */
    val unreadableRepeatedly: Boolean = false,
) {
    companion object {
        /**
         * [rotationOwed] wins over any [seed] state.
         */
        fun decide(onboarded: Boolean, seed: SecretLoad, rotationOwed: Boolean = false): LaunchDecision {
            return if (rotationOwed) {
                // identityExists is true here even when the seed is Absent, since the seed is not
                // inspected.
                LaunchDecision(LaunchRoute.ROTATION_OWED, identityExists = true)
            } else when (seed) {
                is SecretLoad.Present ->
                    LaunchDecision(if (onboarded) LaunchRoute.MAIN else LaunchRoute.ONBOARDING, identityExists = true)
                // An onboarded launch without a seed must not fall back to onboarding.
                SecretLoad.Absent ->
                    LaunchDecision(if (onboarded) LaunchRoute.MISSING_KEYS else LaunchRoute.ONBOARDING, identityExists = false)
                // Unlike Absent, Missing routes to MISSING_KEYS whether or not onboarding
                // finished.
                SecretLoad.Missing ->
                    LaunchDecision(LaunchRoute.MISSING_KEYS, identityExists = true)
                // Unavailable gets its own route, and unreadableRepeatedly stays false.
                SecretLoad.Unavailable ->
                    LaunchDecision(LaunchRoute.KEYS_UNAVAILABLE, identityExists = true)
            }
        }
    }
}
