/*
 * Tracks the message being replied to as Compose state. System lines are never targeted.
 * Dismissing or sending clears only target and leaves lastTarget, and keepOnly drops either one
 * when its id leaves the given set.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import net.peltetec.client.model.ChatMessage

class ReplyDraft {
    var target by mutableStateOf<ChatMessage?>(null)
        private set
    var lastTarget by mutableStateOf<ChatMessage?>(null)
        private set

    fun set(m: ChatMessage) {
        if (m.kind.isSystemLine) return
        target = m
        lastTarget = m
    }

    fun dismiss() {
        target = null
    }

    fun keepOnly(present: Set<String>) {
        target?.id?.let { if (it !in present) target = null }
        lastTarget?.id?.let { if (it !in present) lastTarget = null }
    }

    fun takeForSend(): String? =
        target?.id.also { target = null }
}
