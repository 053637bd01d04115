/*
 * Returns a callback that writes each error text it receives into shared state.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

internal fun ErrorUpdater(errorDelegate: MutableState<String?>): (String) -> Unit =
    { errorDelegate.value = it }
