package net.peltetec.client.model

/** Words shared across the photo / file / voice paths. */
object MediaCopy {
    const val image = "Image"

    /**
     * Preview text for a photo row, distinct from the [image] label.
     */
    const val photoPreview = "Photo"

    const val voiceSaveFailed = "Failed to save voice message"
    const val voiceReadFailed = "Failed to read voice recording"
    const val imageSaveFailed = "Failed to save image"
}
