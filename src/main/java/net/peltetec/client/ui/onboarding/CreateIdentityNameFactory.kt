/*
 * Each call returns a new mutable state for the identity name, initially blank.
 */
package net.peltetec.client.ui.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CreateIdentityNameFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
