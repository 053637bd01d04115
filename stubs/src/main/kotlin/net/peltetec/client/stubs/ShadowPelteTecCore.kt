// Robolectric shadow of net.peltetec.client.core.PelteTecCore, the JNI object over the native core
// libpeltetec_core, which can't be loaded here. load() loads nothing, and every external goes to
// this sandbox's CoreEngine: one per Robolectric sandbox, as the library is one per process, and
// reset() gives a fresh one. It is named with shadows= in the tests' robolectric.properties, which
// is also what makes Robolectric instrument PelteTecCore. What the engine leaves out is said at
// the top of CoreEngine.kt.
package net.peltetec.client.stubs

import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Keeps no state of its own: each implementation but load() reads the companion's current engine
 * anew through the engine getter, so a shadow instance made before reset() forwards to the
 * replacement from then on. reset() closes the old engine before swapping in the new one, and
 * current is volatile, so a thread that calls in after the swap sees the new engine.
 */
@Implements(className = "net.peltetec.client.core.PelteTecCore", isInAndroidSdk = false)
class ShadowPelteTecCore {
    private val engine get() = current

    @Implementation
    fun load() {}

    @Implementation
    fun initialize(): Int = engine.initialize()

    @Implementation
    fun lastErrorCode(): Int = engine.lastErrorCode()

    @Implementation
    fun hasSession(identity: String): Int = engine.hasSession(identity)

    @Implementation
    fun resealStateRecord(
        ourIk: ByteArray, oldKey: ByteArray, newKey: ByteArray, recordKey: String, sealed: ByteArray,
    ): ByteArray? = engine.resealStateRecord(ourIk, oldKey, newKey, recordKey, sealed)

    @Implementation
    fun importStateRecord(recordKey: String, sealed: ByteArray): Int =
        engine.importStateRecord(recordKey, sealed)

    @Implementation
    fun prepareRotation(): String? = engine.prepareRotation()

    @Implementation
    fun announceRotation(linksHex: String): Int = engine.announceRotation(linksHex)

    @Implementation
    fun takeRotationSeed(out: ByteArray): Int = engine.takeRotationSeed(out)

    @Implementation
    fun refreshTrustStore(): Int = engine.refreshTrustStore()

    @Implementation
    fun processPending(): Int = engine.processPending()

    @Implementation
    fun kemPubkeyFromSeed(seed: ByteArray): String? = engine.kemPubkeyFromSeed(seed)

    @Implementation
    fun bundleSignatureFromSeed(seed: ByteArray): String? = engine.bundleSignatureFromSeed(seed)

    @Implementation
    fun generateIdentitySeed(out: ByteArray): Int = engine.generateIdentitySeed(out)

    @Implementation
    fun pinPeerKey(identity: String, agreement: String, kem: String?): Int =
        engine.pinPeerKey(identity, agreement, kem)

    @Implementation
    fun unpinPeerKey(identity: String): Int = engine.unpinPeerKey(identity)

    @Implementation
    fun setPeerKeyVersion(identity: String, version: Int): Int =
        engine.setPeerKeyVersion(identity, version)

    @Implementation
    fun peerKeyState(identity: String): Int = engine.peerKeyState(identity)

    @Implementation
    fun setPeerBlocked(identity: String, blocked: Boolean): Int =
        engine.setPeerBlocked(identity, blocked)

    @Implementation
    fun markMessageSeen(sender: String, messageId: String): Int =
        engine.markMessageSeen(sender, messageId)

    @Implementation
    fun safetyNumber(peer: String, myIk: String, myAk: String): String? =
        engine.safetyNumber(peer, myIk, myAk)

    @Implementation
    fun markSafetyNumberCompared(peer: String, myIk: String, myAk: String, digits: String): Int =
        engine.markSafetyNumberCompared(peer, myIk, myAk, digits)

    @Implementation
    fun compareSafetyNumberQr(peer: String, myIk: String, myAk: String, scanned: String): Int =
        engine.compareSafetyNumberQr(peer, myIk, myAk, scanned)

    @Implementation
    fun setDisappearingTimerEx(
        peer: String, secs: Int, currentOut: IntArray, appliedOut: IntArray, introDroppedOut: Array<String?>,
    ): Int = engine.setDisappearingTimerEx(peer, secs, currentOut, appliedOut, introDroppedOut)

    @Implementation
    fun disappearingTimer(peer: String): Long = engine.disappearingTimer(peer)

    @Implementation
    fun formatRelayInvite(url: String, pin: String): String? = engine.formatRelayInvite(url, pin)

    @Implementation
    fun parseRelayInvite(link: String): String? = engine.parseRelayInvite(link)

    @Implementation
    fun parseRelayInviteDev(link: String): String? = engine.parseRelayInviteDev(link)

    @Implementation
    fun canonicalOrigin(url: String): String? = engine.canonicalOrigin(url)

    @Implementation
    fun callPlace(peer: String): String? = engine.callPlace(peer)

    @Implementation
    fun callAnswer(callId: String): Int = engine.callAnswer(callId)

    @Implementation
    fun callDecline(callId: String, busy: Boolean): Int = engine.callDecline(callId, busy)

    @Implementation
    fun callEnd(callId: String): Int = engine.callEnd(callId)

    @Implementation
    fun callSetMuted(muted: Boolean): Int = engine.callSetMuted(muted)

    @Implementation
    fun callPlaceVideo(peer: String): String? = engine.callPlaceVideo(peer)

    @Implementation
    fun callVideoConfigure(codecMask: Int, receive1080: Boolean, softwareEncoder: Boolean): Int =
        engine.callVideoConfigure(codecMask, receive1080, softwareEncoder)

    @Implementation
    fun callVideoSend(
        buf: ByteBuffer, offset: Int, size: Int, keyframe: Boolean, rotation: Int,
    ): Int = engine.callVideoSend(buf, offset, size, keyframe, rotation)

    @Implementation
    fun callVideoTake(buf: ByteBuffer, meta: IntArray): Int = engine.callVideoTake(buf, meta)

    @Implementation
    fun callVideoNeedKeyframe(): Int = engine.callVideoNeedKeyframe()

    @Implementation
    fun callVideoRespond(accept: Boolean): Int = engine.callVideoRespond(accept)

    @Implementation
    fun callVideoSetCamera(on: Boolean): Int = engine.callVideoSetCamera(on)

    @Implementation
    fun callVideoSetThermal(level: Int): Int = engine.callVideoSetThermal(level)

    @Implementation
    fun callVideoEncoderHint(out: IntArray): Int = engine.callVideoEncoderHint(out)

    @Implementation
    fun callPushPcm(pcm: ShortArray): Int = engine.callPushPcm(pcm)

    @Implementation
    fun callPullPcm(out: ShortArray): Int = engine.callPullPcm(out)

    @Implementation
    fun callPollEvent(): String? = engine.callPollEvent()

    @Implementation
    fun relayPinInfo(): String? = engine.relayPinInfo()

    @Implementation
    fun setRecipient(identity: String, agreement: String?): Int =
        engine.setRecipient(identity, agreement)

    @Implementation
    fun connectWithSeed(configJson: String, seed: ByteArray): Int =
        engine.connectWithSeed(configJson, seed)

    @Implementation
    fun disconnect(): Int = engine.disconnect()

    @Implementation
    fun reconnect(): Int = engine.reconnect()

    @Implementation
    fun disconnectTransportOnly(): Int = engine.disconnectTransportOnly()

    @Implementation
    fun getConnectionState(): Int = engine.getConnectionState()

    @Implementation
    fun getIdentityPubkey(): String? = engine.getIdentityPubkey()

    @Implementation
    fun getAgreementPubkey(): String? = engine.getAgreementPubkey()

    @Implementation
    fun getKemPubkey(): String? = engine.getKemPubkey()

    @Implementation
    fun getBundleSignature(): String? = engine.getBundleSignature()

    @Implementation
    fun forgetMessage(messageId: String): Int = engine.forgetMessage(messageId)

    @Implementation
    fun setIntro(identity: String, text: String?): String = engine.setIntro(identity, text)

    @Implementation
    fun setIntroWithId(identity: String, text: String?, messageId: String): String =
        engine.setIntroWithId(identity, text, messageId)

    @Implementation
    fun requestCircuit(identity: String): Int = engine.requestCircuit(identity)

    @Implementation
    fun verifyCardBundle(ik: String, ak: String, kem: String, sig: String): Int =
        engine.verifyCardBundle(ik, ak, kem, sig)

    @Implementation
    fun pinDeviceKey(identity: String, dk: String, hardware: Boolean, dks: String): Int =
        engine.pinDeviceKey(identity, dk, hardware, dks)

    @Implementation
    fun deviceKeyBinding(dkPub: ByteArray, hardware: Boolean): String? =
        engine.deviceKeyBinding(dkPub, hardware)

    @Implementation
    fun verifyDeviceKeyBinding(ik: String, dk: String, hardware: Boolean, dks: String): Int =
        engine.verifyDeviceKeyBinding(ik, dk, hardware, dks)

    @Implementation
    fun verifyEd25519(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Int =
        engine.verifyEd25519(publicKey, message, signature)

    @Implementation
    fun sendMessageUsingId(
        recipient: String, text: String, messageId: String, expireOut: IntArray,
    ): Int = engine.sendMessageUsingId(recipient, text, messageId, expireOut)

    @Implementation
    fun sendBinaryWithId(recipient: String, data: ByteArray, expireOut: IntArray): String? =
        engine.sendBinaryWithId(recipient, data, expireOut)

    @Implementation
    fun retryMessageUsingId(
        recipient: String, text: String, expireSecs: Int, messageId: String,
    ): Int = engine.retryMessageUsingId(recipient, text, expireSecs, messageId)

    @Implementation
    fun retryFileUsingId(
        recipient: String, name: String, mime: String, data: ByteArray, expireSecs: Int, messageId: String,
    ): Int = engine.retryFileUsingId(recipient, name, mime, data, expireSecs, messageId)

    @Implementation
    fun retryBinaryUsingId(
        recipient: String, data: ByteArray, expireSecs: Int, messageId: String,
    ): Int = engine.retryBinaryUsingId(recipient, data, expireSecs, messageId)

    @Implementation
    fun sendFile(
        recipient: String, name: String, mime: String, data: ByteArray, expireOut: IntArray,
    ): String? = engine.sendFile(recipient, name, mime, data, expireOut)

    @Implementation
    fun resendFileUsingId(
        recipient: String, name: String, mime: String, data: ByteArray, expireSecs: Int, messageId: String,
    ): Int = engine.resendFileUsingId(recipient, name, mime, data, expireSecs, messageId)

    @Implementation
    fun fileCheck(name: String, data: ByteArray): Int = engine.fileCheck(name, data)

    @Implementation
    fun mediaCheck(kind: Int, data: ByteArray): Int = engine.mediaCheck(kind, data)

    @Implementation
    fun sanitiseFileName(name: String): String = engine.sanitiseFileName(name)

    @Implementation
    fun setBackgroundKeepalive(background: Boolean): Int = engine.setBackgroundKeepalive(background)

    @Implementation
    fun setCoverTraffic(enabled: Boolean, foreground: Boolean): Int =
        engine.setCoverTraffic(enabled, foreground)

    @Implementation
    fun setDeviceSigner(): Int = engine.setDeviceSigner()

    @Implementation
    fun registerHandler(@ClassName("net.peltetec.client.core.CoreEventHandler") handler: Any): Int =
        engine.registerHandler(handler)

    @Implementation
    fun setStateStore(key: ByteArray): Int = engine.setStateStore(key)

    @Implementation
    fun clearState(): Int = engine.clearState()

    @Implementation
    fun sendMessageWithId(recipient: String, text: String, expireOut: IntArray): String? =
        engine.sendMessageWithId(recipient, text, expireOut)

    @Implementation
    fun sendReadReceipt(sender: String, messageId: String): Int =
        engine.sendReadReceipt(sender, messageId)

    @Implementation
    fun resendMessageUsingId(
        recipient: String, text: String, expireSecs: Int, messageId: String,
    ): Int = engine.resendMessageUsingId(recipient, text, expireSecs, messageId)

    @Implementation
    fun resendBinaryUsingId(
        recipient: String, data: ByteArray, expireSecs: Int, messageId: String,
    ): Int = engine.resendBinaryUsingId(recipient, data, expireSecs, messageId)

    companion object {
        /** This sandbox's engine, the app's core. */
        @Volatile
        var current = CoreEngine()
            private set

        /**
         * Gives this sandbox's PelteTecCore a fresh engine, as a new process would have: Robolectric
         * keeps the app's statics, and so this shadow's, from one test to the next.
         */
        @JvmStatic
        fun reset() {
            current.close()
            current = CoreEngine()
        }
    }
}
