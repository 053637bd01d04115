package net.peltetec.client.service

import net.peltetec.client.service.keys.SecretLoad

// What a connect attempt ended in.
sealed interface ConnectOutcome {
    /**
     * Sealed, so a `when` without else must handle all nine outcomes. Adding one breaks such
     * callers.
     */
    data object Connected : ConnectOutcome

    // Connecting failed with the given code.
    data class Failed(val code: Int) : ConnectOutcome

    // There is no server to connect to.
    data object NoServer : ConnectOutcome

    // The identity could not be loaded; `load` carries the result of the attempt.
    data class NoIdentity(val load: SecretLoad) : ConnectOutcome

    // A wipe is owed.
    data object WipeOwed : ConnectOutcome

    // The connection was refused.
    data object Refused : ConnectOutcome

    // A key rotation is owed.
    data object RotationOwed : ConnectOutcome

    // The state key is locked.
    data object StateKeyLocked : ConnectOutcome

    // The stored state is stale.
    data object Stale : ConnectOutcome
}
