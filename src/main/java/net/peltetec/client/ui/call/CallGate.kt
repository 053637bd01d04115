package net.peltetec.client.ui.call

/**
 * Callbacks the call surface uses to gate its actions behind the consents they need.
 */
class CallGate(
    /** Runs the given action once the consents it needs are in place. */
    val run: (() -> Unit) -> Unit,
    /** Offers to show the call full screen. */
    val offerFullScreen: () -> Unit,
    /** Runs a video action with camera access; the callback receives a Boolean. */
    val runWithCamera: (((Boolean) -> Unit)) -> Unit,
    /** Withdraws a pending camera request; does nothing by default. */
    val cancelCamera: () -> Unit = {},
)
