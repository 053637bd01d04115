/*
 * Singleton factory that creates a fresh Compose state for a shown flag, starting as true.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AppRootShownInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
