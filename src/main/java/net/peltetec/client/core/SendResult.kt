package net.peltetec.client.core

/** Result of a send. [Sent.toString] hides the message id. */
sealed interface SendResult {
    /**
     * Equality and hashing still compare messageId; only toString hides it.
     */
    data class Sent(val messageId: String, val expireSecs: Int) : SendResult {
        override fun toString() = "Sent(redacted)"
    }
    data class Failed(val code: Int) : SendResult
}
