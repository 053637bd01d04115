/*
 * Returns a callback that sets the shared attaching flag to true.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

internal fun AttachingTrueAction(attachingDelegate: MutableState<Boolean>): () -> Unit =
    { attachingDelegate.value = true }
