package net.peltetec.client.service

import net.peltetec.client.model.OutgoingFile

/**
 * What goes on the wire for one send: a text, a binary body (photo, voice or a legacy-prefixed
 * text), or a file. The holder wipes it once the core call returns.
 */
sealed interface Wire {
    /** Zeroes the bytes this wire holds; a text has none to zero. */
    fun wipe()

    class Text(val text: String) : Wire {
        override fun wipe() {}

        // Keeps the message text out of logs.
        override fun toString(): String = "Text(redacted)"
    }

    class Binary(val data: ByteArray) : Wire {
        override fun wipe() = data.fill(0)

        override fun toString(): String = "Binary(redacted)"
    }

    class File(val file: OutgoingFile) : Wire {
        override fun wipe() = file.data.fill(0)

        override fun toString(): String = "File(redacted)"
    }
}
