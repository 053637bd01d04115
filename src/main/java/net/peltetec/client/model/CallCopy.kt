/*
 * Holds the fixed English text for calls, the calls tab and video calls as constants, plus
 * functions that build text from a name, a duration in seconds or a call record. duration turns
 * seconds into a clock string, and outgoingCall, incomingCall, videoCallEntry, entryText and
 * rowText all reuse it. entryText and rowText apply the same rule for whether a call took place,
 * then choose text by result and direction. endText instead chooses from a direction and result
 * passed in directly. all gathers every string into one list, with the functions filled in using a
 * sample name and durations.
 */
package net.peltetec.client.model

import java.util.Locale

/**
 * Call screen and small call-related strings: the call screen, duration
 * formats, safety number wording.
 */
object CallCopy {
    const val call = "Call"
    const val ringing = "Ringing…"
    const val connecting = "Connecting…"
    const val calling = "Calling…"
    const val reconnecting = "Reconnecting…"
    const val poor = "Poor connection"
    const val returnToCall = "Return to call"
    const val mute = "Mute"
    const val unmute = "Unmute"
    const val speaker = "Speaker"
    const val bluetooth = "Bluetooth"
    const val earpiece = "Phone"
    const val headphones = "Headphones"
    const val audioRoute = "Audio"
    const val end = "End"
    const val answer = "Answer"
    const val decline = "Decline"
    const val callBack = "Call back"
    const val cancelledCall = "Cancelled call"
    const val missedCall = "Missed call"
    const val busy = "Busy"
    const val noAnswer = "No answer"
    const val declined = "Declined"
    const val couldntConnect = "Couldn't connect"
    const val callFailed = "Call failed"
    const val callEnded = "Call ended"

    /**
     * Puts the name into the text exactly as given; endText uses this for an outgoing call whose
     * result is unreachable.
     */
    fun couldntReach(name: String) = "Couldn't reach $name"
    const val mayNeedUpdate = "They may need to update pelteTec."
    fun mayNeedUpdateName(name: String) = "$name may need to update pelteTec"
    const val relayNeedsUpdate = "Your relay needs an update for calls"

    const val alreadyInCall = "You're already in a call"
    const val safetyCompared = "Safety number compared"
    const val compareSafety = "Compare safety number"
    const val safetyReadAloud =
        "Read the numbers aloud. They should be the same on both phones."

    // Notifications and runtime permission explanations.
    const val incoming = "Incoming call"
    const val channelName = "Calls"
    const val channelDescription = "Incoming calls ring here, with the caller's name only."
    const val ongoingTitle = "pelteTec call"
    const val micExplanation = "pelteTec needs the microphone for calls."
    const val micDenied = "Allow the microphone for pelteTec in Settings to make and answer calls."
    const val cameraExplanation = "pelteTec needs the camera for video calls."
    const val cameraDenied = "Allow the camera for pelteTec in Settings to use video in calls."
    const val fullScreenTitle = "Show calls on the full screen?"
    const val fullScreenBody =
        "So you can answer a call when your phone is locked, allow pelteTec to show incoming calls on the full screen."
    const val allow = "Allow"
    const val openSettings = "Open Settings"
    const val notNow = "Not Now"
    const val ok = "OK"
    const val done = "Done"

    /**
     * Negative input is clamped to zero, and hours appear only from 3600 seconds up: 252 gives
     * 4:12, while 3725 gives 1:02:05. Locale.ROOT keeps the digits and padding the same whatever
     * the device locale is.
     */
    fun duration(secs: Int): String {
        val s = secs.coerceAtLeast(0)
        return if (s >= 3600) {
            "%d:%02d:%02d".format(Locale.ROOT, s / 3600, (s / 60) % 60, s % 60)
        } else {
            "%d:%02d".format(Locale.ROOT, s / 60, s % 60)
        }
    }

    /**
     * Labels differ from the enum names here: wired maps to Headphones and earpiece maps to Phone.
     */
    fun routeLabel(r: AudioRoute): String = when (r) {
        AudioRoute.SPEAKER -> speaker
        AudioRoute.BLUETOOTH -> bluetooth
        AudioRoute.EARPIECE -> earpiece
        AudioRoute.WIRED -> headphones
    }

    /**
     * Both prefix the clock text from duration, so incomingCall(35) gives "Incoming call · 0:35".
     */
    fun outgoingCall(secs: Int) = "Outgoing call · ${duration(secs)}"
    fun incomingCall(secs: Int) = "Incoming call · ${duration(secs)}"

    /** The full text for a call entry. */
    fun entryText(e: CallEntry): String {
        // A call counts as taken if it completed, or if it failed after some time had already
        // passed; for example, FAILED with 30 seconds still shows a duration. rowText repeats this
        // same test, so a change here must be made in both places.
        val took = e.result == CallResult.COMPLETED ||
            (e.result == CallResult.FAILED && e.durationSecs > 0)
        return if (took) {
            // Video is checked before direction, so any taken video call shows "Video call · m:ss"
            // with no direction at all.
            if (e.video) videoCallEntry(e.durationSecs)
            else if (e.direction == CallDirection.OUTGOING) outgoingCall(e.durationSecs)
            else incomingCall(e.durationSecs)
        } else when {
            e.result == CallResult.DECLINED -> declined
            // isMissed is true only for incoming calls, so an incoming no-answer, busy,
            // unreachable or cancelled call reads "Missed call", while an outgoing one falls
            // through to its own wording below.
            e.isMissed -> missedCall
            e.result == CallResult.NO_ANSWER -> noAnswer
            e.result == CallResult.BUSY -> busy
            e.result == CallResult.UNREACHABLE -> couldntConnect
            // The remaining cases land in the else branch and read "Call failed". These are FAILED
            // with zero duration, and an outgoing entry whose result is MISSED, which is not
            // counted by isMissed.
            e.result == CallResult.CANCELLED -> cancelledCall
            else -> callFailed
        }
    }

    /** The short form for call rows. */
    fun rowText(e: CallEntry): String {
        val took = e.result == CallResult.COMPLETED ||
            (e.result == CallResult.FAILED && e.durationSecs > 0)
        return if (took) {
            // Unlike entryText, the direction word is always shown and video is inserted after it:
            // an incoming video call of 95 seconds reads "Incoming · Video call · 1:35".
            val dir = if (e.direction == CallDirection.OUTGOING) "Outgoing" else "Incoming"
            val video = if (e.video) "Video call · " else ""
            "$dir · $video${duration(e.durationSecs)}"
        } else when {
            // isMissed is tested first here, so an incoming cancelled call reads "Missed" and an
            // outgoing one reads "Cancelled".
            e.isMissed -> "Missed"
            e.result == CallResult.DECLINED -> "Declined"
            e.result == CallResult.NO_ANSWER -> "No answer"
            e.result == CallResult.BUSY -> "Busy"
            e.result == CallResult.UNREACHABLE -> "Couldn't connect"
            e.result == CallResult.CANCELLED -> "Cancelled"
            else -> "Call failed"
        }
    }

    // Calls tab copy.
    const val tab = "Calls"
    const val emptyCalls = "No calls yet"
    const val clearAll = "Clear All"
    const val clearAllConfirm = "Clear all calls?"
    const val delete = "Delete"
    const val rowOutgoing = "Outgoing"
    const val rowIncoming = "Incoming"
    const val rowMissed = "Missed"
    const val rowCancelled = "Cancelled"
    const val lockScreen = "Show on lock screen"
    const val popupBackground = "Display pop-up windows while running in the background"
    const val hyperOsCalls = "For calls to ring while pelteTec is closed on Xiaomi phones, also allow these."

    // Video calls.
    const val videoCall = "Video call"
    const val incomingVideo = "Incoming video call"
    const val answerVideoOff = "Answer with video off"
    fun wantsVideo(name: String) = "$name wants to switch to video"
    const val accept = "Accept"
    const val videoNotNow = "Not now"        // declines the switch, not the call itself
    fun stayedOnVoice(name: String) = "$name stayed on voice"
    const val cameraOff = "Camera off"
    const val videoPaused = "Video paused"
    const val unstableMine = "Your connection is unstable"
    fun unstableTheirs(name: String) = "$name's connection is unstable"
    const val videoUnavailable = "Video isn't available on this call"
    const val relayNeedsVideo = "Your relay needs an update for video"
    /**
     * entryText uses this for every taken video call, whatever the direction.
     */
    fun videoCallEntry(secs: Int) = "Video call · ${duration(secs)}"
    const val camera = "Camera"
    const val switchCamera = "Switch camera"
    const val videoQuality = "Video quality"
    const val quality720 = "720p"
    const val quality1080 = "1080p"
    const val videoQualityFootnote =
        "1080p uses more data on both phones and is used only when the connection allows."

    /**
     * Unreachable, no-answer and busy depend on direction, and the incoming side of each reads
     * "Missed call". A cancelled call reads "Call ended", the same as a completed one. The when
     * covers each CallResult value, so it needs no else branch.
     */
    fun endText(direction: CallDirection, result: CallResult, name: String): String = when (result) {
        CallResult.COMPLETED -> "Call ended"
        CallResult.UNREACHABLE -> if (direction == CallDirection.OUTGOING)
            couldntReach(name) else "Missed call"
        CallResult.NO_ANSWER -> if (direction == CallDirection.OUTGOING) "No answer" else "Missed call"
        CallResult.DECLINED -> "Declined"
        CallResult.BUSY -> if (direction == CallDirection.OUTGOING) "Busy" else "Missed call"
        CallResult.MISSED -> "Missed call"
        CallResult.CANCELLED -> "Call ended"
        CallResult.FAILED -> "Call failed"
    }

    /**
     * Gathers the constants and sample results of the text functions, such as 252 seconds as 4:12
     * and 35 as 0:35, into one list in a fixed order.
     */
    fun all(): List<String> = listOf(
        tab,
        call, calling, ringing, incoming, connecting, noAnswer, couldntReach("Maya"),
        mayNeedUpdate, declined, busy, poor, reconnecting, callEnded, callFailed,
        relayNeedsUpdate, alreadyInCall, safetyCompared, compareSafety,
        safetyReadAloud, returnToCall, mute, unmute, speaker, bluetooth, earpiece,
        headphones, audioRoute, end, answer, decline, callBack,
        channelName, channelDescription, ongoingTitle, micExplanation, micDenied,
        fullScreenTitle, fullScreenBody, allow, openSettings, notNow, ok, done,
        missedCall, cancelledCall, couldntConnect, emptyCalls, clearAll, clearAllConfirm, delete,
        rowOutgoing, rowIncoming, rowMissed, rowCancelled, lockScreen, popupBackground, hyperOsCalls,
        outgoingCall(252), incomingCall(35), videoCall, incomingVideo, answerVideoOff,
        wantsVideo("Maya"), accept, videoNotNow, stayedOnVoice("Maya"), cameraOff, videoPaused,
        unstableMine, unstableTheirs("Maya"), videoUnavailable, mayNeedUpdateName("Maya"),
        relayNeedsVideo, videoCallEntry(252), camera, switchCamera, videoQuality,
        quality720, quality1080, videoQualityFootnote, cameraExplanation, cameraDenied,
    )

}
