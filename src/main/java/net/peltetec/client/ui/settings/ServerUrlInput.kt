/*
 * Stores server URL edits, keeping at most the first 2048 characters.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState

private inline fun ServerUrlInput(serverUrl: MutableState<String>): (String) -> Unit =
    { input -> serverUrl.value = input.take(2048) }
