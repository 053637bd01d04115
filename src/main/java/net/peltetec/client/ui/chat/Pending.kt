package net.peltetec.client.ui.chat

import android.net.Uri

/** What's queued in the composer awaiting send; toString never reveals contents. */
sealed interface Pending {
    /** A picked photo, referenced by [uri]. */
    data class Original(val uri: Uri) : Pending {
        /**
         * Replaces the generated toString only; equals, hashCode and copy still use the uri.
         */
        override fun toString() = "Original(redacted)"
    }
    /** A photo referenced by [uri]. */
    data class Photo(val uri: Uri) : Pending {
        override fun toString() = "Photo(redacted)"
    }
    /** A picked file with its [name], [sizeBytes] and [kind]. */
    data class File(val uri: Uri, val name: String, val sizeBytes: Long, val kind: String) : Pending {
        override fun toString() = "File(redacted)"
    }
    /** A captured JPEG held in memory; [wipe] zeroes it. */
    class Captured(val jpeg: ByteArray) : Pending {
        /**
         * Zeroes the array in place, so every holder of this array sees zeros.
         */
        fun wipe() = jpeg.fill(0)
        override fun toString() = "Captured(redacted)"
    }
    /** A blocked pick; only its [name] is kept. */
    data class Blocked(val name: String) : Pending {
        override fun toString() = "Blocked(redacted)"
    }
    /** A refused pick; only its [name] is kept. */
    data class Refused(val name: String) : Pending {
        override fun toString() = "Refused(redacted)"
    }
}
