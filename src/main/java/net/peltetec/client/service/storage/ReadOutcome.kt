package net.peltetec.client.service.storage

/**
 * What happened on one attempt to read a capped file.
 */
sealed interface ReadOutcome {

    /** @param bytes the bytes that were read. */
    class Data(val bytes: ByteArray) : ReadOutcome {
        /**
         * A plain class rather than a data class, so no generated toString or equals touches the
         * contents.
         */
        override fun toString(): String = "Data(redacted)" // never print the bytes
    }

    /** The file was larger than the cap. */
    data object TooLarge : ReadOutcome

    /** The file's bytes could not be read. */
    data object Unreadable : ReadOutcome
}
