package net.peltetec.client.service

/**
 * Outcome of a maintenance step.
 */
sealed interface RotationResult {
    /** A rotation is still being finished. */
    data object Finishing : RotationResult

    /** The identity rotated. */
    data object Rotated : RotationResult

    /** No rotation was created. */
    data class NotRotated(val failure: RotationFailure) : RotationResult
}
