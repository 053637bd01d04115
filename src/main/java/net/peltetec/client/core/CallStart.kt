package net.peltetec.client.core

/** Outcome of placing a call. */
sealed interface CallStart {
    /** The call was placed; [callId] identifies it for the later call controls. */
    data class Started(val callId: String) : CallStart

    /** The core refused; [code] is the raw error code. */
    data class Failed(val code: Int) : CallStart
}
