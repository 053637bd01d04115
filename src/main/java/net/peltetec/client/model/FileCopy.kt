/*
 * Keeps the English labels and messages for attaching, reviewing, sending and receiving files;
 * only accessibility builds its text at run time.
 */
package net.peltetec.client.model

/** Text for file sending, shown in the attach menu, photo review and message rows. */
object FileCopy {
    const val photo = "Photo"
    const val sendAsFile = "Send as file"
    const val attach = "Attach"
    const val retake = "Retake"
    const val cancel = "Cancel"
    const val send = "Send"
    const val ok = "OK"
    const val file = "File"
    const val couldNotRead = "Couldn't read this file"
    /**
     * attachTitle and attach hold the same text but are separate constants.
     */
    const val attachTitle = "Attach"

    const val reviewPhotoLine = "Location and camera details are removed before sending"
    const val reviewOriginalLine = "Sends the original file, with its details"

    /**
     * "About 4 MB" refers to FileLimits.MAX_PLAINTEXT of 4,063,231 bytes, before the header, name
     * and MIME bytes are subtracted.
     */
    const val tooLarge = "This file is too large to send. Files can be up to about 4 MB."
    const val steadyAttachNote = "Photos and files are sent outside the steady stream."

    const val couldNotSave = "Couldn't store this file"
    const val couldNotPreparePhoto = "Couldn't prepare this photo"

    const val hint = "Double-tap to share or save a copy."
    const val hintAction = "share or save a copy"

    /**
     * For example, accessibility("notes.pdf") gives "File, notes.pdf".
     */
    fun accessibility(name: String) = "File, $name"
}
