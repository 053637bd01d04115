/*
 * Holds a navigation option that pops back to "tabs", keeping it.
 */
package net.peltetec.client.ui

import androidx.navigation.NavOptionsBuilder

private val PopToTabs: (NavOptionsBuilder) -> Unit = { it.popUpTo("tabs") }
