package net.peltetec.client.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * Content of the animated reply bar; shows the current reply target, if any, with a dismiss action.
 */
internal fun ReplyBarContent(
    reply: ReplyDraft,
    name: String,
): @Composable (AnimatedVisibilityScope.() -> Unit) = {
    val last = reply.lastTarget
    if (last != null) {
        // Nothing is drawn while lastTarget is null; reading it once into last lets the null check
        // apply to the value passed on.
        ReplyBar(target = last, contactName = name, onDismiss = reply::dismiss)
    }
}
