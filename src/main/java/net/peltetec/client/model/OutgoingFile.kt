package net.peltetec.client.model

/**
 * A file the user picked to send: the raw [data], the [name]/[mime] metadata,
 * and the disappearing-[expireSecs] timer, which must not be negative.
 */
class OutgoingFile(val name: String, val mime: String, val expireSecs: Int, val data: ByteArray) {
    init {
        // Zero is accepted. A negative value throws IllegalArgumentException before the object
        // exists.
        require(expireSecs >= 0) { "negative timer" }
    }

    /**
     * Arrays otherwise compare by reference, so contentEquals is needed for files with identical
     * bytes to be equal.
     */
    override fun equals(other: Any?): Boolean =
        other is OutgoingFile &&
            name == other.name && mime == other.mime &&
            expireSecs == other.expireSecs && data.contentEquals(other.data)

    /**
     * This uses contentHashCode to stay consistent with the content-based equals.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + mime.hashCode()
        result = 31 * result + expireSecs
        return 31 * result + data.contentHashCode()
    }

    /**
     * This hides every field, including name and data.
     */
    override fun toString(): String = "OutgoingFile(redacted)"
}
