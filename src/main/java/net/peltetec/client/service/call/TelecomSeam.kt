package net.peltetec.client.service.call

import net.peltetec.client.model.AudioRoute

/** The Telecom operations used for a call. */
interface TelecomSeam {

    /**
     * The Telecom callbacks for the call named by callId arrive on events.
     */
    fun add(callId: String, name: String, incoming: Boolean, video: Boolean, events: TelecomEvents)

    suspend fun answer(callId: String): Boolean

    suspend fun setActive(callId: String): Boolean

    fun end(callId: String)

    /** false when the route could not be set. */
    suspend fun route(callId: String, to: AudioRoute): Boolean
}
