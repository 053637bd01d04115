/*
 * Builds the user-facing session-recovery text as constants and functions that combine a contact's
 * name with a message count, using singular wording only when the count is exactly 1.
 */
package net.peltetec.client.model

/** Every user-facing session-recovery string, in one reviewable place. */
object RecoveryCopy {
    const val resend = "Resend"
    const val resentMarker = "Resent"

    fun resentAccessibility(name: String): String = "Resent after $name's phone couldn't read it"

    /**
     * Any count other than 1 takes the plural form, so 0 reads "0 messages … sent them again".
     */
    fun autoResentRow(count: Int, name: String): String = if (count == 1) {
        "$name's phone couldn't read 1 message, so pelteTec sent it again."
    } else {
        "$name's phone couldn't read $count messages, so pelteTec sent them again."
    }

    fun fallbackRow(count: Int, name: String): String = if (count == 1) {
        "1 message couldn't be read on $name's phone."
    } else {
        "$count messages couldn't be read on $name's phone."
    }

    fun resetRow(count: Int, name: String): String =
        "$name's phone started a new secure session with you. " +
            (if (count == 1) "1 message" else "$count messages") + " may not have reached them."

    /**
     * Inserts the name twice, once as the sender and once as the one told to resend.
     */
    fun decryptFailedRow(count: Int, name: String): String =
        (if (count == 1) "1 message" else "$count messages") + " from " + name +
            " couldn't be decrypted on this phone. " + name +
            " has been told, so they can resend them."
}
