package net.peltetec.client.service

import net.peltetec.client.model.ChatMessage

// Resends [row] to [peer] as an eligible send.
internal suspend fun SessionRecovery.resendEligibleSend(
    row: ChatMessage,
    peer: String,
    id: String,
): Int = sends(row, peer, id, true)
