package net.peltetec.client.service.call.video

/** Описатель кодека: имя, MIME-тип, энкодер или декодер, аппаратный или нет. */
data class CodecInfoLite(
    val name: String,
    val mime: String,
    val encoder: Boolean,
    /** true — аппаратный кодек. */
    val hardware: Boolean,
)
