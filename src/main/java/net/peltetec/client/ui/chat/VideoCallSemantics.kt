/*
 * Semantics block that labels a video call control "Video call" for accessibility services.
 */
package net.peltetec.client.ui.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object VideoCallSemantics : (SemanticsPropertyReceiver) -> Unit by semanticsIntent@{
    it.contentDescription = "Video call"
}
