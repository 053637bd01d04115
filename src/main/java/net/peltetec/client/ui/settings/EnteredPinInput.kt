/*
 * Stores PIN edits cut to 80 characters and clears the pending error on each change.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState

private inline fun EnteredPinInput(
    enteredPin: MutableState<String>,
    pinError: MutableState<String?>,
): (String) -> Unit =
    { input ->
        enteredPin.value = input.take(80)
        pinError.value = null
    }
