package net.peltetec.client.model

/**
 * Text for the safety number row, sheet and scanner.
 */
object SafetyNumberCopy {

    /**
     * rowTitle and sheetTitle share text but are separate, so either can change alone.
     */
    const val rowTitle = "Safety number"

    /** The value shown on the row that opens the safety number sheet. */
    const val rowValue = "View"

    const val sheetTitle = "Safety number"

    /** [name] is the contact's name as shown on this device. */
    fun body(name: String): String =
        "Compare this number with $name, in person or on a call. It is the same on both " +
            "phones only if each of you has the other's real keys."

    const val compareEveryGroup =
        "Compare every group, or scan their code below."

    const val copyNumber = "Copy number"
    const val showCode = "Show code"
    const val hideCode = "Hide code"

    /**
     * Sending the number through pelteTec would compare it over the very connection the number is
     * meant to check.
     */
    const val copyWarning = "Don't compare by sending the number in pelteTec."

    const val copied = "Copied"
    const val codeLabel = "Safety number QR code"

    const val markAsCompared = "Mark as compared"
    const val scan = "Scan their safety number"

    const val scanTitle = "Scan their safety number"

    /** Takes their code's text from the clipboard instead of the camera. */
    const val paste = "Paste their code"

    const val match = "The numbers match."

    /**
     * Agrees with confirmMessage that a mismatch must not be marked as compared; keep the two
     * consistent.
     */
    const val mismatch = "These numbers don't match. Don't mark as compared."

    /** Shown when a scanned code isn't a safety number. */
    const val invalid = "This isn't a safety number code."

    const val afterMismatchMark =
        "If their keys show as different again, scan their code in person."

    const val noSavedKeys =
        "pelteTec has no saved keys for this contact yet. Scan their code first."

    const val keysChanged =
        "Their keys changed since this number was shown. Check the new number."

    const val cannotCheck = "Couldn't check the number right now. Try again in a moment."

    const val confirmTitle = "Mark as compared?"

    const val confirmMessage =
        "Only do this if every digit matches on both phones."

    /**
     * Kept apart from the other copy objects' cancel so each screen's text can change on its own.
     */
    const val cancel = "Cancel"

    /**
     * [date] is inserted as given, so it must already be formatted for display.
     */
    fun comparedOn(date: String): String = "You marked this number as compared on $date."

}
