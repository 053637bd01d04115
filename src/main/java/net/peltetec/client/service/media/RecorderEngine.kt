package net.peltetec.client.service.media

/** The hardware, as seen by the recorder: something that may start a capture. */
interface RecorderEngine {
    /** Start a capture; `null` when it cannot start. [onInterrupted] is
     *  called when the active take is interrupted from outside. */
    fun start(onInterrupted: () -> Unit): RecordingSession?
}
