/*
 * Fixed English labels for message replies, held as compile-time string constants.
 */
package net.peltetec.client.model

/**
 * Copy for message replies.
 */
object ReplyCopy {
    const val reply = "Reply"
    const val you = "You"
    const val repliedMessage = "Replied message"
    const val dismiss = "Dismiss reply"
}
