/*
 * A no-argument callback that ends the review of one pending item.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

/** Discard the review bubble. */
internal class ChatScreenOverlayDismiss(
    private val p: Pending,
    private val pending: MutableState<Pending?>,
) : () -> Unit {
    /**
     * Uses the item fixed at construction, not pending's current value.
     */
    override fun invoke() = endReview(pending, p)
}
