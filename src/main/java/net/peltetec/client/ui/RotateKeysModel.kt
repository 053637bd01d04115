/*
 * Holds the key rotation screen's state in a StateFlow and rebuilds it from the store whenever the
 * state may have changed. tap only opens the confirmation step while the screen is enabled.
 * confirm runs the rotation, turns the result into an error message through errorFor, then
 * re-reads the store. refresh re-reads the store the same way without rotating.
 */
package net.peltetec.client.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import net.peltetec.client.model.KeyRotationCopy
import net.peltetec.client.service.OwnRotationStore
import net.peltetec.client.service.RotationFailure
import net.peltetec.client.service.RotationResult

/**
 * State for the key rotation screen: whether rotating is allowed now, a footnote saying why
 * or when, and a confirmation step before rotating.
 */
internal class RotateKeysModel(
    private val store: OwnRotationStore,
    private val rotate: suspend () -> RotationResult,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Everything the screen renders. [enabled] is computed from [canRotate] and [rotating]
     * rather than stored.
     */
    data class State(
        val canRotate: Boolean,
        val footnote: String,
        val rotating: Boolean = false,
        val confirming: Boolean = false,
        val error: String? = null,
    ) {
        /**
         * Goes false while a rotation runs, so tap is ignored until confirm finishes.
         */
        val enabled: Boolean get() = canRotate && !rotating
    }

    /**
     * Computed once at construction, so later changes in the store appear only after refresh or
     * confirm.
     */
    private val _state = MutableStateFlow(State(store.canRotate(now()), footnote()))
    val state: StateFlow<State> = _state

    /**
     * Announcing takes precedence over canRotate, so after a rotation is announced the finishing
     * text shows even if rotating is allowed again.
     */
    private fun footnote(at: Long = now()): String =
        if (store.announcing) {
            "Your new keys were sent to your contacts. pelteTec finishes switching to them the " +
                    "next time it starts."
        } else if (store.canRotate(at)) {
            "Make new keys and keep your contacts and messages."
        } else {
            // With no next rotation time stored, `at` is passed for both arguments.
            KeyRotationCopy.nextAllowed(store.nextRotationMs() ?: at, at)
        }

    /** A null result means the rotation failed with an exception. */
    private fun errorFor(result: RotationResult?): String? {
        val at = now()
        return when (result) {
            RotationResult.Rotated -> null
            // A thrown exception gives the same message as Finishing, chosen by whether the store
            // is announcing.
            RotationResult.Finishing, null ->
                if (store.announcing) {
                    "Your new keys were sent to your contacts. pelteTec finishes switching to them " +
                            "the next time it starts."
                } else {
                    "Couldn't rotate your keys. Connect to your server and try again."
                }
            is RotationResult.NotRotated -> when (result.failure) {
                RotationFailure.TOO_SOON ->
                    KeyRotationCopy.nextAllowed(store.nextRotationMs() ?: at, at)
                RotationFailure.REFUSED -> "Couldn't rotate your keys. Connect to your server and try again."
                RotationFailure.PENDING_SAVE_FAILED ->
                    "Couldn't store your new keys securely, so nothing changed."
            }
        }
    }

    /** Re-reads whether rotating is allowed and updates the footnote. */
    fun refresh() {
        // One timestamp is shared so canRotate and the footnote cannot disagree across a time
        // boundary.
        val at = now()
        _state.update {
            it.copy(canRotate = store.canRotate(at), footnote = footnote(at))
        }
    }

    /** Asks for confirmation before rotating. */
    fun tap() {
        if (_state.value.enabled) _state.update { it.copy(confirming = true, error = null) }
    }

    fun cancel() = _state.update { it.copy(confirming = false) }

    suspend fun confirm() {
        // Blocks a second concurrent rotation; confirm does not require the confirming step to be
        // open.
        if (_state.value.rotating) return
        _state.update { it.copy(confirming = false, rotating = true) }
        val result = try {
            rotate()
        } catch (cancelled: CancellationException) {
            // Clear the rotating flag and let the cancellation through.
            _state.update { it.copy(rotating = false) }
            // Rethrowing keeps coroutine cancellation working, and no error is recorded.
            throw cancelled
        } catch (failed: Throwable) {
            // Any other failure becomes null, which errorFor maps to the announcing or generic
            // message.
            null
        }
        val error = errorFor(result)
        val at = now()
        _state.update {
            it.copy(canRotate = store.canRotate(at), footnote = footnote(at), rotating = false, error = error)
        }
    }
}
