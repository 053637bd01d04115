package net.peltetec.client.service

import net.peltetec.client.model.ChatMessage

// Performs the write only while the message still exists and no wipe is pending.
class RevealCommitCheck(
    private val graph: AppGraph,
    private val message: ChatMessage,
    private val write: () -> Boolean,
) : suspend () -> Boolean {
    /**
     * False means the write was skipped or failed; callers cannot tell which.
     */
    override suspend fun invoke(): Boolean {
        if (!graph.messages.exists(message.id)) return false
        if (graph.settings.wipePending) return false
        return write()
    }
}
