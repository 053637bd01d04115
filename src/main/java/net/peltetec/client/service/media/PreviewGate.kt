package net.peltetec.client.service.media

/**
 * Whether media bytes get decoded in-process: own bytes, automatic previews
 * enabled, or an explicit reveal each allow it.
 */
object PreviewGate {
    /**
     * Any one flag allows decoding; only all false keeps bytes undecoded.
     */
    fun decodes(ownBytes: Boolean, autoPreviews: Boolean, revealed: Boolean): Boolean =
        ownBytes || autoPreviews || revealed
}
