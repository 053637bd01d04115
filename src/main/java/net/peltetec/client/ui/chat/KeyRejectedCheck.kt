/*
 * Returns a predicate that reads the composer state on each call and reports whether it equals
 * KeyRejected.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

import net.peltetec.client.model.ComposerState

internal fun KeyRejectedCheck(composerDelegate: MutableState<ComposerState>): () -> Boolean =
    { composerDelegate.value == ComposerState.KeyRejected }
