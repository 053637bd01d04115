package net.peltetec.client.service.keys

/**
 * The outcome of loading a protected secret. `toString()` redacts the payload — a seed or DEK
 * never enters a log through this type.
 */
sealed interface SecretLoad {
    /** The file is absent. */
    data object Absent : SecretLoad

    /** The wrapping key is gone, the blob has the wrong size, or no DEK may be created. */
    data object Missing : SecretLoad

    /** The file could not be read, or the blob did not open after retries. */
    data object Unavailable : SecretLoad

    /** The envelope opened; `toString` redacts the bytes. */
    class Present(val bytes: ByteArray) : SecretLoad {
        /**
         * Present is a plain class: its array is stored as given, not copied, and equality is by
         * identity.
         */
        override fun toString(): String = "Present(<redacted>)"
    }
}
