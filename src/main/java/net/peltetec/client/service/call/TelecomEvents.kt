package net.peltetec.client.service.call

import net.peltetec.client.model.AudioRoute

/** The Telecom callbacks delivered for a call. */
interface TelecomEvents {

    /** The system answered the call. */
    suspend fun onAnswer()

    /** Audio routes changed. */
    fun onRoutes(available: List<AudioRoute>, current: AudioRoute)

    /** The system ended the call. */
    suspend fun onSystemEnd()
}
