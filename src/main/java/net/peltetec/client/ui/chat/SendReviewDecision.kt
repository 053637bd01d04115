package net.peltetec.client.ui.chat

import net.peltetec.client.model.FileLimits
import net.peltetec.client.model.FileMime

/**
 * Pure decisions behind the send-review sheet — kept apart from the composable so the sheet
 * itself stays a thin reflection of a [Pending].
 */
object SendReviewDecision {

    /** The verdict for a picked file, by [FileLimits]. */
    fun forFile(sizeBytes: Long, name: String = "", mime: String = ""): FileVerdict =
        if (FileLimits.fits(sizeBytes, name, mime)) FileVerdict.SEND else FileVerdict.TOO_LARGE

    /** The verdict for one staged item. */
    fun forPending(p: Pending): FileVerdict = when (p) {
        is Pending.Blocked -> FileVerdict.BLOCKED
        is Pending.Refused -> FileVerdict.TOO_LARGE
        is Pending.File ->
            if (p.sizeBytes < 0) FileVerdict.SEND // size unknown
            else forFile(p.sizeBytes, p.name, FileMime.forName(p.name))
        else -> FileVerdict.SEND
    }

    /**
     * The line in the review sheet that tells the person what sending actually does to the file.
     * A photo's is about what was removed; an original's is about nothing having been removed.
     *
     * [lookup] is handed to [FileMime.isImageName] to decide whether a file is an image; left null,
     * its default is used.
     */
    fun detailLine(p: Pending, lookup: ((String) -> String)? = null): String? = when (p) {
        is Pending.Photo, is Pending.Captured ->
            "Location and camera details are removed before sending"
        is Pending.Original -> "Sends the original file, with its details"
        is Pending.File -> when {
            // A generic file whose name marks it as an image is sent untouched, so it gets the
            // original-file line. Other files get no line.
            if (lookup != null) FileMime.isImageName(p.name, lookup) else FileMime.isImageName(p.name) -> "Sends the original file, with its details"
            else -> null
        }
        is Pending.Refused, is Pending.Blocked -> null
    }

    /** Name, size when known, and kind, on one dot-separated line. */
    fun fileSummary(name: String, sizeText: String?, kind: String): String =
        (if (sizeText == null) name else "$name \u00b7 $sizeText") + " \u00b7 $kind"

    /**
     * The dimensions to actually decode a [width] x [height] image at so its longest edge is
     * no more than [maxPixel] — preserving the aspect ratio — and never upscaling. A portrait
     * photo keeps its shape; an image already within [maxPixel] decodes at its own size.
     */
    fun previewSize(width: Int, height: Int, maxPixel: Int): Pair<Int, Int> {
        val longest = maxOf(width, height)
        // A zero or negative edge is returned unchanged, which also keeps the division below from
        // dividing by zero.
        if (longest <= maxPixel || longest <= 0) return width to height
        val scale = maxPixel.toDouble() / longest
        // For 4000x3000 at maxPixel 2000, the scale is 0.5, giving 2000x1500. The floor of 1 keeps
        // a thin side from truncating to 0: 10000x3 at 1000 gives 1000x1, not 1000x0.
        return maxOf(1, (width * scale).toInt()) to maxOf(1, (height * scale).toInt())
    }
}
