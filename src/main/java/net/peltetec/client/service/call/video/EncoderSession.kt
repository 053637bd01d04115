package net.peltetec.client.service.call.video

import android.view.Surface

import java.io.IOException

/** Видео-энкодер исходящей дорожки. */
interface EncoderSession {
    /** Настраивает энкодер и возвращает его входную [Surface]. */
    @Throws(IOException::class)
    fun configure(width: Int, height: Int, fps: Int, bitrate: Int): Surface

    /** Установить целевой битрейт. */
    fun setBitrate(bps: Int)

    /** Запросить ключевой кадр. */
    fun requestKeyframe()

    fun release()

    /**
     * This callback takes no arguments. It signals only that an error occurred, with no detail.
     */
    var onError: (() -> Unit)?
}
