/*
 * One call log row parsed from a stored message.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallEntry

/** One parsed call row: where it happened and what the log line says. */
class CallRow(
    val messageId: String,
    val contactId: String,
    val atMs: Long,
    val entry: CallEntry,
) {
    /**
     * Fixed text keeps the ids, contact and time out of logs and string output.
     */
    override fun toString() = "CallRow(redacted)"
}
