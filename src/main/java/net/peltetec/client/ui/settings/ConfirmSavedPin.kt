/*
 * Builds a click callback that marks this saved relay pin as awaiting confirmation.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState
import net.peltetec.client.service.SavedRelayPin

private inline fun ConfirmSavedPin(
    saved: SavedRelayPin,
    confirmingSaved: MutableState<String?>,
): () -> Unit = { confirmingSaved.value = saved.pin }
