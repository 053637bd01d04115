/*
 * Tries a relay switch and turns the outcome into a user-facing message, or null when there is
 * nothing to show. The message is stored in relaySwitchError and also returned.
 */
package net.peltetec.client.service

import net.peltetec.client.model.OnboardingCopy

/** Switches to the trimmed relay URL and publishes the resulting error message, or null on success. */
internal suspend fun AppGraph.switchRelayWork(url: String): String? {
    val checked = url.trim()
    // Any outcome not listed uses the policy's refusal text for the URL, or else a generic
    // connect-failure text.
    val message = when (connection.switchRelay(checked)) {
        ConnectOutcome.Connected -> null
        is ConnectOutcome.NoIdentity, ConnectOutcome.RotationOwed ->
            "Your identity can't be read right now"
        ConnectOutcome.WipeOwed ->
            "Couldn't finish removing your previous identity and messages. Try again."
        ConnectOutcome.StateKeyLocked -> RelayIdentityProblem.StateKeyLocked.title
        // A stale outcome shows no error, like success.
        ConnectOutcome.Stale -> null
        else ->
            policy.refusalMessage(checked) ?: OnboardingCopy.connectFailed(checked)
    }
    // A null result also clears an earlier error.
    relaySwitchError.value = message
    return message
}
