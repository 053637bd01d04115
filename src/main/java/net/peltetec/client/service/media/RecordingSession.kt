package net.peltetec.client.service.media

import android.system.ErrnoException

/** One open microphone session. */
interface RecordingSession {
    /** The meter's samples: average power in dB. */
    fun averagePowerDb(): Float
    /** End the take and return the recorded bytes. */
    @Throws(ErrnoException::class)
    fun finish(): ByteArray?
    /** Give the microphone back without bytes. */
    fun discard()
}
