/*
 * Semantics block that marks a node as a heading for accessibility services.
 */
package net.peltetec.client.ui.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

private val HeadingSemantics: (SemanticsPropertyReceiver) -> Unit = { it.heading() }
