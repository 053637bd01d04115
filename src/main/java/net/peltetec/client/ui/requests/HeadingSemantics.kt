/*
 * Semantics block that marks a node as a heading so accessibility services can jump to it.
 */
package net.peltetec.client.ui.requests

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

private object HeadingSemantics : Function1<SemanticsPropertyReceiver, kotlin.Unit> {
  override fun invoke(semantic: SemanticsPropertyReceiver) {
    semantic.heading()
  }
}
