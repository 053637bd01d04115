package net.peltetec.client.service.call.video

object ParameterSets {
    /**
     * True if the Annex-B unit starts with a parameter set NAL — AVC SPS(7), HEVC VPS(32)/SPS(33).
     */
    fun startsWithParameterSet(data: ByteArray, size: Int, hevc: Boolean): Boolean {
        val startCodeLen = when {
            size >= 4 && data[0] == 0.toByte() && data[1] == 0.toByte() && data[2] == 0.toByte() && data[3] == 1.toByte() -> 4
            size >= 3 && data[0] == 0.toByte() && data[1] == 0.toByte() && data[2] == 1.toByte() -> 3
            else -> return false
        }
        // A bare start code has no header byte after it, so it cannot be classified.
        if (startCodeLen >= size) return false
        val b = data[startCodeLen].toInt() and 0xFF
        return if (hevc) {
            // HEVC keeps the NAL type in bits 1-6 of the first header byte, e.g. 0x40 gives 32.
            // AVC uses the low five bits, e.g. 0x67 gives 7.
            val type = (b shr 1) and 0x3F
            type == 32 || type == 33          // VPS / SPS
        } else {
            (b and 0x1F) == 7                  // SPS
        }
    }
}
