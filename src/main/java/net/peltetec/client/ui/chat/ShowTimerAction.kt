/*
 * Click handler that sets showTimer to true and never back.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

private fun ShowTimerAction(showTimer: MutableState<Boolean>) = { showTimer.value = true }
