/*
 * Plain data pair of a contact id and a count n.
 */
package net.peltetec.client.model.db

data class UnreadCount(
    val contactId: String,
    val n: Int,
)
