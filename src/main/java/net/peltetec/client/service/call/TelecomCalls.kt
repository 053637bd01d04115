/*
 * Bridges each app call to the platform's transactional call API. add stores a Registered record
 * under the call id, then asks Telecom to add the call; Telecom's outcome completes that record's
 * control with a CallControl, or with null on refusal. answer, setActive and route look up the
 * record, wait up to REGISTER_TIMEOUT_MS for its control, and run one CallControl request through
 * outcome, which turns the receiver into a Boolean. Telecom's answer and disconnect callbacks and
 * its endpoint changes go back to the call's TelecomEvents. end removes the record and marks it
 * ended, so Telecom's resulting disconnect is not reported back.
 */
package net.peltetec.client.service.call

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.OutcomeReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import net.peltetec.client.model.AudioRoute
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * [TelecomSeam] on the platform's transactional calls (TelecomManager.addCall, API 34): each call
 * is registered under a self-managed phone account, so the system, a car or a watch sees it with
 * the contact's name, can answer or end it, and reports the audio endpoints.
 */
class TelecomCalls(
    private val context: Context,
    private val scope: CoroutineScope,
) : TelecomSeam {
    /**
     * Looked up on every use rather than cached.
     */
    private val telecom: TelecomManager get() = context.getSystemService(TelecomManager::class.java)
    // Telecom's callbacks only hand work on; nothing they run blocks.
    private val executor = Executor { it.run() }

    /** One registered call; [control] completes when Telecom accepted it, or with null. */
    private class Registered(val video: Boolean, val events: TelecomEvents) {
        /**
         * Completed once, either with Telecom's control or with null, when addCall fails or
         * throws.
         */
        val control = CompletableDeferred<CallControl?>()
        /**
         * Written on Telecom's callback thread and read by route and report, hence volatile.
         */
        @Volatile var endpoints: List<CallEndpoint> = emptyList()
        @Volatile var current: CallEndpoint? = null
        /** Set once the app ended it, so Telecom's own disconnect is not reported back. */
        @Volatile var ended = false
    }

    /**
     * Keyed by call id; a second add with the same id replaces the earlier record.
     */
    private val calls = ConcurrentHashMap<String, Registered>()

    /**
     * Lazy, so the phone account is registered once, on the first add, as a self-managed account
     * with transactional operations.
     */
    private val account: PhoneAccountHandle by lazy {
        val handle = PhoneAccountHandle(ComponentName(context, TelecomCalls::class.java), ACCOUNT_ID)
        telecom.registerPhoneAccount(
            PhoneAccount.builder(handle, "pelteTec")
                .setCapabilities(
                    PhoneAccount.CAPABILITY_SELF_MANAGED or
                        PhoneAccount.CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS or
                        PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING or
                        PhoneAccount.CAPABILITY_VIDEO_CALLING,
                )
                .build(),
        )
        handle
    }

    /**
     * The record is stored before addCall, so an answer issued right after add finds it and waits
     * on its control.
     */
    override fun add(callId: String, name: String, incoming: Boolean, video: Boolean, events: TelecomEvents) {
        val call = Registered(video, events)
        calls[callId] = call
        try {
            // Building the attributes or calling addCall may throw; the catch below treats that
            // like a refusal.
            val attributes = CallAttributes.Builder(
                account,
                if (incoming) CallAttributes.DIRECTION_INCOMING else CallAttributes.DIRECTION_OUTGOING,
                name,
                // The address carries no number or identity key; the name is what the system shows.
                Uri.fromParts(URI_SCHEME, callId, null),
            )
                .setCallType(if (video) CallAttributes.VIDEO_CALL else CallAttributes.AUDIO_CALL)
                .setCallCapabilities(CallAttributes.SUPPORTS_SET_INACTIVE)
                .build()
            telecom.addCall(attributes, executor, object : OutcomeReceiver<CallControl, CallException> {
                override fun onResult(result: CallControl) {
                    call.control.complete(result)
                }

                override fun onError(error: CallException) {
                    RLog.w(LogEvent.CALL_TELECOM_UNAVAILABLE)
                    // The two-argument remove drops the entry only if it still holds this record,
                    // so a newer add under the same id is kept.
                    calls.remove(callId, call)
                    call.control.complete(null)
                }
            }, controlCallback(call), eventCallback(call))
        } catch (e: RuntimeException) {
            // Without the system's calling framework the call goes on in the app alone.
            RLog.w(LogEvent.CALL_TELECOM_UNAVAILABLE)
            calls.remove(callId, call)
            call.control.complete(null)
        }
    }

    private fun controlCallback(call: Registered) = object : CallControlCallback {
        // Telecom's requests to activate or hold the call are always accepted.
        override fun onSetActive(wasCompleted: Consumer<Boolean>) = wasCompleted.accept(true)

        override fun onSetInactive(wasCompleted: Consumer<Boolean>) = wasCompleted.accept(true)

        // The system, a car or a watch answered; the result is confirmed first, and the app's
        // answer runs on scope so this callback does not wait for it.
        override fun onAnswer(videoState: Int, wasCompleted: Consumer<Boolean>) {
            wasCompleted.accept(true)
            scope.launch { call.events.onAnswer() }
        }

        // Skipped when the app ended the call itself, which would otherwise report its own hang-up
        // as a system end.
        override fun onDisconnect(cause: DisconnectCause, wasCompleted: Consumer<Boolean>) {
            wasCompleted.accept(true)
            if (!call.ended) scope.launch { call.events.onSystemEnd() }
        }

        // Streaming the call to another device is declined.
        override fun onCallStreamingStarted(wasCompleted: Consumer<Boolean>) = wasCompleted.accept(false)
    }

    private fun eventCallback(call: Registered) = object : CallEventCallback {
        // Routes are reported only after both the current endpoint and the list have arrived.
        override fun onCallEndpointChanged(endpoint: CallEndpoint) {
            call.current = endpoint
            report(call)
        }

        override fun onAvailableCallEndpointsChanged(endpoints: List<CallEndpoint>) {
            call.endpoints = endpoints
            report(call)
        }

        override fun onMuteStateChanged(isMuted: Boolean) {}

        override fun onCallStreamingFailed(reason: Int) {}

        override fun onEvent(event: String, extras: Bundle) {}
    }

    /**
     * Nothing is reported until the current endpoint maps to a known route. Endpoints of other
     * types are dropped, and duplicates are merged: earpiece, speaker, and two Bluetooth headsets
     * give EARPIECE, SPEAKER, BLUETOOTH.
     */
    private fun report(call: Registered) {
        val current = call.current?.let(::routeOf) ?: return
        call.events.onRoutes(call.endpoints.mapNotNull(::routeOf).distinct(), current)
    }

    /** The call's control once Telecom accepted it; null if it refused or never answered. */
    private suspend fun control(callId: String): CallControl? {
        // Gives null right away for an unknown id, and null after 5 seconds if Telecom has not
        // answered the add.
        val call = calls[callId] ?: return null
        return withTimeoutOrNull(REGISTER_TIMEOUT_MS) { call.control.await() }
    }

    /**
     * Answers with the call type chosen at add time, so a video call is answered as video.
     */
    override suspend fun answer(callId: String): Boolean {
        val video = calls[callId]?.video ?: return false
        val control = control(callId) ?: return false
        return outcome { control.answer(if (video) CallAttributes.VIDEO_CALL else CallAttributes.AUDIO_CALL, executor, it) }
    }

    override suspend fun setActive(callId: String): Boolean {
        val control = control(callId) ?: return false
        return outcome { control.setActive(executor, it) }
    }

    override fun end(callId: String) {
        // Removing the record first means later answer, setActive or route calls for this id
        // return false.
        val call = calls.remove(callId) ?: return
        call.ended = true
        scope.launch {
            // Waits in case the add is still pending; if Telecom refused or never answered, there
            // is nothing to disconnect.
            val control = withTimeoutOrNull(REGISTER_TIMEOUT_MS) { call.control.await() } ?: return@launch
            outcome { control.disconnect(DisconnectCause(DisconnectCause.LOCAL), executor, it) }
        }
    }

    override suspend fun route(callId: String, to: AudioRoute): Boolean {
        // With several endpoints of one route, such as two Bluetooth devices, the first in
        // Telecom's list is chosen.
        val endpoint = calls[callId]?.endpoints?.firstOrNull { routeOf(it) == to } ?: return false
        val control = control(callId) ?: return false
        return outcome { control.requestCallEndpointChange(endpoint, executor, it) }
    }

    /** Runs one CallControl request and waits for its outcome. */
    private suspend fun outcome(request: (OutcomeReceiver<Void, CallException>) -> Unit): Boolean =
        suspendCancellableCoroutine { done ->
            try {
                // The isActive checks keep a late or repeated callback from resuming the coroutine
                // after it was cancelled or already resumed.
                request(object : OutcomeReceiver<Void, CallException> {
                    override fun onResult(result: Void?) { if (done.isActive) done.resume(true) }
                    override fun onError(error: CallException) { if (done.isActive) done.resume(false) }
                })
            } catch (e: RuntimeException) {
                // A request that throws counts as a failed request.
                if (done.isActive) done.resume(false)
            }
        }

    /**
     * Endpoint types outside these four have no AudioRoute and are left out of every report and
     * route lookup.
     */
    private fun routeOf(endpoint: CallEndpoint): AudioRoute? = when (endpoint.endpointType) {
        CallEndpoint.TYPE_EARPIECE -> AudioRoute.EARPIECE
        CallEndpoint.TYPE_SPEAKER -> AudioRoute.SPEAKER
        CallEndpoint.TYPE_BLUETOOTH -> AudioRoute.BLUETOOTH
        CallEndpoint.TYPE_WIRED_HEADSET -> AudioRoute.WIRED
        else -> null
    }

    private companion object {
        /**
         * Names the self-managed phone account and the scheme of each call's address.
         */
        const val ACCOUNT_ID = "peltetec"
        const val URI_SCHEME = "peltetec"
        /** How long an answer waits for a call added moments before to be registered. */
        const val REGISTER_TIMEOUT_MS = 5_000L
    }
}
