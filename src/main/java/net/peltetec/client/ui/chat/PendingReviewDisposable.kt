/*
 * Cleanup for a DisposableEffect that ends any review through endReview, reading pendingState at
 * dispose time rather than when the cleanup is created.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun PendingReviewDisposable(pendingState: MutableState<Pending?>) =
    object : DisposableEffectResult {
        override fun dispose() {
            endReview(pendingState, pendingState.value)
        }
    }
