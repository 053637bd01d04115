package net.peltetec.client.model

/** Words for where a contact's keys came from and for a key mismatch. */
object KeyOriginCopy {
    /**
     * Title of the alert whose body is [mismatchBody].
     */
    const val mismatchTitle = "Keys don't match"

    /** The mismatch alert's body for the contact [name]. */
    fun mismatchBody(name: String) =
        "The keys offered for $name don't match the ones saved from their code. " +
            "pelteTec won't send to or receive from $name until this is fixed. " +
            "Ask $name to show you their code in person and scan it again."

    /** Shown for a contact whose keys came from a message rather than a scanned code. */
    const val firstUseInvitation =
        "You added this contact from a message. To be sure who it is, scan their code in person or compare safety numbers."

    /**
     * Shown when a scanned code does not match this contact.
     */
    const val differentPerson = "This code belongs to someone else, not this contact."
    /**
     * In [originLine] this takes precedence over the key origin once compared is true.
     */
    const val compared = "Safety number compared"

    /** Where the keys came from: anything but "exchanged" counts as the first message. */
    fun origin(keySource: String) =
        if (keySource == "exchanged") "Keys from their code" else "Keys from their first message"

    /** The contact's origin line, or [compared] once safety numbers were compared. */
    fun originLine(keySource: String, compared: Boolean) =
        if (compared) KeyOriginCopy.compared else origin(keySource)

    const val scanTheirCode = "Scan their code"
    /**
     * Alternative label to [scanTheirCode] for scanning a second time.
     */
    const val scanAgain = "Scan again"
}
