package net.peltetec.client.service.call

import net.peltetec.client.model.AudioRoute
import net.peltetec.client.model.CallUi

/**
 * The platform seam the call orchestrator drives: ringing and call UI (notifications) and the audio
 * output route.
 */
interface CallPlatform {
    /** Start ringing for an incoming call. */
    fun ringIncoming(ui: CallUi)
    /** Whether a regular call is currently active. */
    fun inRegularCall(): Boolean
    /** Post the ongoing call UI. */
    fun startCall(ui: CallUi)
    /** Refresh the ongoing call UI. */
    fun updateCall(ui: CallUi)
    /** Select the audio output route. */
    fun setRoute(route: AudioRoute)
    /** Stop ringing for the given call. */
    fun stopRinging(callId: String)
    /** End the call UI for the given call. */
    fun stopCall(callId: String)
}
