package net.peltetec.client.service.media

/**
 * Bounded ISOBMFF walk over the image bytes, to read the major brand and HEIF item types.
 * Every read is clamped to its enclosing box, and anything malformed is reported as null.
 */
internal object HeifBoxes {

    /** HEIF-family major brands. */
    val HEIF_BRANDS: Set<String> = setOf("heic", "heix", "mif1", "msf1")

    /** Item types that carry metadata: EXIF, MIME and URI items. */
    private val METADATA_ITEMS: Set<String> = setOf("Exif", "mime", "uri ")

    /**
     * The brand is the first four bytes of the ftyp body, and ftyp must be the very first box.
     * Otherwise the result is null.
     */
    fun majorBrand(bytes: ByteArray): String? {
        val box = boxAt(bytes, 0, bytes.size) ?: return null
        if (box.type != "ftyp" || box.end - box.bodyStart < 4) return null
        return String(bytes, box.bodyStart, 4, Charsets.ISO_8859_1)
    }

    fun isHeif(bytes: ByteArray): Boolean = majorBrand(bytes) in HEIF_BRANDS

    /**
     * The item types recorded in `meta/iinf`, or null when the structure does not follow the
     * expected shape.
     */
    fun itemTypes(bytes: ByteArray): List<String>? {
        // The whole file must split into well-formed top-level boxes. One bad box makes the result
        // null.
        val top = children(bytes, 0, bytes.size) ?: return null
        val meta = top.firstOrNull { it.type == "meta" } ?: return null
        // A full box needs its 4-byte version/flags header before any children.
        if (meta.end - meta.bodyStart < 4) return null
        // meta is a full box: version/flags precede its children; iinf lives among them.
        val metaChildren = children(bytes, meta.bodyStart + 4, meta.end) ?: return null
        val iinf = metaChildren.firstOrNull { it.type == "iinf" } ?: return null
        if (iinf.end - iinf.bodyStart < 4) return null
        // Version 0 uses a 16-bit entry count; every other version uses 32 bits.
        val version = bytes[iinf.bodyStart].toInt() and 0xFF
        var pos = iinf.bodyStart + 4 // version/flags header
        val count: Long
        if (version == 0) {
            if (iinf.end - pos < 2) return null
            count = u16(bytes, pos).toLong()
            pos += 2
        } else {
            if (iinf.end - pos < 4) return null
            count = u32(bytes, pos)
            pos += 4
        }
        val entries = children(bytes, pos, iinf.end) ?: return null
        // The declared count must match the parsed entries exactly. Extra or missing entries give
        // null.
        if (entries.size.toLong() != count) return null
        val types = ArrayList<String>()
        for (entry in entries) {
            // Every child of iinf must be an infe entry of version 2 or 3. Anything else fails the
            // whole read.
            if (entry.type != "infe" || entry.end - entry.bodyStart < 4) return null
            val ev = bytes[entry.bodyStart].toInt() and 0xFF
            val itemType: String
            when (ev) {
                // v2: version/flags(4), id(2), protection(2), then the 4CC type.
                2 -> {
                    val at = entry.bodyStart + 4 + 2 + 2
                    if (entry.end - at < 4) return null
                    itemType = String(bytes, at, 4, Charsets.ISO_8859_1)
                }
                // v3: the id widens to 32 bits.
                3 -> {
                    val at = entry.bodyStart + 4 + 4 + 2
                    if (entry.end - at < 4) return null
                    itemType = String(bytes, at, 4, Charsets.ISO_8859_1)
                }
                else -> return null // v0/v1 carry no item type
            }
            types.add(itemType)
        }
        return types
    }

    /** True when the item graph cannot be read exactly, or any recorded item is one of the
     *  metadata kinds (EXIF, MIME, URI). */
    fun hasMetadataItems(bytes: ByteArray): Boolean {
        // An unreadable item graph counts as carrying metadata.
        val types = itemTypes(bytes) ?: return true
        return types.any { it in METADATA_ITEMS }
    }

    private class Box(val type: String, val bodyStart: Int, val end: Int)

    /** The box at [pos], clamped to [limit]; null on any inconsistent sizing (a 64-bit size
     *  beyond 32 bits, an end past the limit), so no malformed size can widen a scan window. */
    private fun boxAt(bytes: ByteArray, pos: Int, limit: Int): Box? {
        /**
         * A box header needs at least 8 bytes: a 32-bit size and a 4CC type.
         */
        if (pos < 0 || limit - pos < 8) return null
        var size = u32(bytes, pos)
        val type = String(bytes, pos + 4, 4, Charsets.ISO_8859_1)
        var bodyStart = pos + 8
        /**
         * A size of 1 means a 64-bit largesize follows, and the header grows to 16 bytes.
         */
        if (size == 1L) { // 64-bit largesize follows the type
            if (limit - pos < 16) return null
            size = u64(bytes, pos + 8) ?: return null
            bodyStart = pos + 16
        } else if (size == 0L) {
            // A size of 0 means the box runs to the end of its enclosing window.
            size = (limit - pos).toLong()
        }
        /**
         * A size smaller than its own header is rejected. Every box therefore spans at least 8
         * bytes, and the scan in children() always advances.
         */
        if (size < bodyStart - pos || pos + size > limit) return null
        /**
         * The size is at most limit - pos here, so it fits in an Int.
         */
        return Box(type, bodyStart, pos + size.toInt())
    }

    private fun children(bytes: ByteArray, start: Int, end: Int): List<Box>? {
        val boxes = ArrayList<Box>()
        var pos = start
        while (pos < end) {
            val box = boxAt(bytes, pos, end) ?: return null
            boxes.add(box)
            pos = box.end
        }
        return boxes
    }

    /**
     * Big-endian, as in all ISOBMFF fields.
     */
    private fun u16(b: ByteArray, p: Int): Int = ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF)

    private fun u32(b: ByteArray, p: Int): Long =
        ((b[p].toLong() and 0xFF) shl 24) or
            ((b[p + 1].toLong() and 0xFF) shl 16) or
            ((b[p + 2].toLong() and 0xFF) shl 8) or
            (b[p + 3].toLong() and 0xFF)

    /**
     * Any largesize with non-zero upper 32 bits is treated as malformed.
     */
    private fun u64(b: ByteArray, p: Int): Long? = if (u32(b, p) != 0L) null else u32(b, p + 4)

}
