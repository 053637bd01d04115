/*
 * Dismiss callback that closes the naming prompt by clearing its flag.
 */
package net.peltetec.client.ui.requests

import androidx.compose.runtime.MutableState

private class DismissNamingCallback(private val namingState: MutableState<Boolean>) : Function0<kotlin.Unit> {
  override fun invoke() {
    namingState.value = false
  }
}
