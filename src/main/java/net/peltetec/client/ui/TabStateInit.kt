/*
 * Supplies a new mutable integer state starting at zero on each call.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private val TabStateInit: () -> MutableIntState = { mutableIntStateOf(0) }
