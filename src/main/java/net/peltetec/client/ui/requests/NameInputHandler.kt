/*
 * Text-change handler that stores the typed name, cut to its first 256 characters.
 */
package net.peltetec.client.ui.requests

import androidx.compose.runtime.MutableState

internal class NameInputHandler(private val nameState: MutableState<String>) : Function1<String, kotlin.Unit> {
  override fun invoke(it: String) {
    nameState.value = it.take(256)
  }
}
