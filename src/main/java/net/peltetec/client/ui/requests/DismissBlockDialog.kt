/*
 * Dismiss callback that hides the block confirmation by clearing its flag.
 */
package net.peltetec.client.ui.requests

import androidx.compose.runtime.MutableState

private class DismissBlockDialog(private val confirmBlockState: MutableState<Boolean>) : Function0<kotlin.Unit> {
  override fun invoke() {
    confirmBlockState.value = false
  }
}
