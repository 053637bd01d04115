package net.peltetec.client.service.call.video

/** Immutable video capabilities snapshot. */
data class VideoSupport(
    val mask: Int,
    val encoderName: String?,
    val encoderMime: String?,
    val decoderH265: String?,
    val decoderH264: String?,
    val softwareEncoder: Boolean,
    // H.264 encoder name, or null. Defaulted so NONE can omit it.
    val avcEncoderName: String? = null,
) {
    companion object {
        /**
         * Empty snapshot: zero mask, no codec names, no software encoder, and the H.264 encoder
         * name falls back to null.
         */
        val NONE = VideoSupport(0, null, null, null, null, false)
    }
}
