package net.peltetec.client.service

import net.peltetec.client.model.ChatMessage

// Reports the result code of an eligible resend of [m].
internal suspend fun SessionRecovery.resendEligibleCompletion(m: ChatMessage, i: Int) {
    // Only the message id goes on; the rest of the row is not passed.
    autoResendCompleted(m.id, i)
}
