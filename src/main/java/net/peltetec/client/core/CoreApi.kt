/*
 * Declares the operations the app calls on the core: identity and device keys, peer trust and
 * pinning, connection, messages, files and raw binary payloads, persisted state, and voice and
 * video calls. connect takes a CoreConfig together with a seed byte array. Results come back as
 * Boolean flags, nullable strings, raw Int codes or small result types such as SendResult,
 * PinResult, RotationPlan and CallStart.
 */
package net.peltetec.client.core

import java.nio.ByteBuffer

/**
 * The surface of the core bridge used by the rest of the app.
 */
interface CoreApi {
    val isInitialized: Boolean
    fun initialize(): Boolean
    fun registerHandler(handler: CoreEventHandler): Boolean
    fun identityPubkey(): String?
    fun agreementPubkey(): String?
    fun kemPubkey(): String?
    fun bundleSignature(): String?
    fun setDeviceSigner(): Boolean
    fun verifyCardBundle(ik: String, ak: String, kem: String, sig: String): Boolean
    /**
     * Takes the same four arguments as pinDeviceKey, so a binding can be checked and then pinned
     * with identical values.
     */
    fun verifyDeviceKeyBinding(ik: String, dk: String, hardware: Boolean,
                               dks: String): Boolean
    fun verifyEd25519(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean
    fun forgetMessage(messageId: String): Boolean
    fun canonicalOrigin(url: String): String?
    fun kemPubkeyFromSeed(seed: ByteArray): String?
    fun bundleSignatureFromSeed(seed: ByteArray): String?
    fun deviceKeyBinding(dkPub: ByteArray, hardware: Boolean): String?
    fun connect(config: CoreConfig, seed: ByteArray): Int
    fun disconnect(): Int
    fun reconnect(): Int
    fun disconnectTransportOnly()
    /**
     * sendMessageWithId and sendMessageUsingId both return a SendResult; only the UsingId form
     * takes a messageId chosen by the caller.
     */
    fun sendMessageWithId(recipient: String, text: String): SendResult
    /**
     * The retry and resend forms also take expireSecs and a messageId, and return a bare Int code
     * instead of a SendResult.
     */
    fun retryMessageUsingId(recipient: String, text: String, expireSecs: Int, messageId: String): Int
    fun resendMessageUsingId(recipient: String, text: String, expireSecs: Int, messageId: String): Int
    fun sendMessageUsingId(recipient: String, text: String, messageId: String): SendResult
    fun setRecipient(identity: String, agreement: String?): Boolean
    fun requestCircuit(identity: String): Boolean
    fun setPeerBlocked(identity: String, blocked: Boolean): Boolean
    /**
     * compareSafetyNumberQr, markSafetyNumberCompared and safetyNumber all take the peer plus our
     * own ik and ak strings.
     */
    fun compareSafetyNumberQr(peer: String, myIk: String, myAk: String,
                              scanned: String): SafetyScanResult
    fun markSafetyNumberCompared(peer: String, myIk: String, myAk: String,
                                 digits: String): SafetyMarkResult
    fun relayPinInfo(): RelayPinInfo?
    fun formatRelayInvite(url: String, pin: String): String?
    fun parseRelayInvite(link: String): RelayInvite?
    fun pinPeerKey(identity: String, agreement: String, kem: String?): PinResult
    /**
     * Returns an Int code, while pinPeerKey returns a PinResult.
     */
    fun pinDeviceKey(identity: String, dk: String, hardware: Boolean,
                     dks: String): Int
    fun unpinPeerKey(identity: String): Boolean
    fun setPeerKeyVersion(identity: String, version: Int): Boolean
    fun peerKeyState(identity: String): PeerKeyState
    fun refreshTrustStore()
    fun prepareRotation(): RotationPlan?
    fun takeRotationSeed(): ByteArray?
    fun disappearingTimer(peer: String): Int?
    fun setDisappearingTimer(peer: String, secs: Int): TimerChange
    fun announceRotation(links: String): Int
    /**
     * The return type is non-null, so every call yields some name.
     */
    fun sanitiseFileName(name: String): String
    fun mediaCheck(kind: Int, data: ByteArray): Boolean
    fun fileCheck(name: String, data: ByteArray): Int
    /**
     * The file send, retry and resend methods follow the same pattern as the message ones, with
     * name, mime and data in place of text.
     */
    fun sendFile(recipient: String, name: String, mime: String, data: ByteArray): SendResult
    fun retryFileUsingId(
        recipient: String,
        name: String,
        mime: String,
        data: ByteArray,
        expireSecs: Int,
        messageId: String,
    ): Int

    fun resendFileUsingId(
        recipient: String,
        name: String,
        mime: String,
        data: ByteArray,
        expireSecs: Int,
        messageId: String,
    ): Int

    /**
     * Raw byte payloads come in three forms: sendBinaryWithId, retryBinaryUsingId and
     * resendBinaryUsingId.
     */
    fun resendBinaryUsingId(
        recipient: String,
        data: ByteArray,
        expireSecs: Int,
        messageId: String,
    ): Int

    fun sendBinaryWithId(recipient: String, data: ByteArray): SendResult

    fun retryBinaryUsingId(recipient: String, data: ByteArray, expireSecs: Int, messageId: String): Int
    /**
     * setIntroWithId is the same operation with a messageId supplied by the caller.
     */
    fun setIntro(identity: String, text: String): String?
    fun setIntroWithId(
        identity: String,
        text: String,
        messageId: String
    ): String?
    fun sendReadReceipt(sender: String, messageId: String): Boolean
    fun connectionState(): ConnectionState
    fun processPending(): Boolean
    fun clearState()
    /**
     * Takes the old and new key together with the sealed record bytes; importStateRecord takes
     * only the record key and the sealed bytes.
     */
    fun resealStateRecord(
        ourIk: ByteArray,
        oldKey: ByteArray,
        newKey: ByteArray,
        recordKey: String,
        sealed: ByteArray
    ): ResealResult?

    fun importStateRecord(recordKey: String, sealed: ByteArray): Int
    fun markMessageSeen(sender: String, messageId: String): Boolean
    fun setStateStore(key: ByteArray): Boolean
    fun setBackgroundKeepalive(background: Boolean)
    fun setCoverTraffic(enabled: Boolean, foreground: Boolean)
    fun hasSession(identity: String): Boolean
    fun safetyNumber(peer: String, myIk: String, myAk: String): String?
    fun generateIdentitySeed(): ByteArray?

    // ---- calls ----
    fun callPlace(peer: String): CallStart
    /**
     * Like callPlace, returns a CallStart; the callId from Started is the value callAnswer,
     * callDecline and callEnd expect.
     */
    fun callPlaceVideo(peer: String): CallStart
    fun callAnswer(callId: String): Int
    fun callDecline(callId: String, busy: Boolean): Int
    fun callEnd(callId: String): Int
    /**
     * Takes no callId, unlike the other call controls.
     */
    fun callSetMuted(muted: Boolean)
    fun callPollEvent(): String?
    fun callPushPcm(pcm: ShortArray): Int
    /**
     * Writes into an array the caller owns and returns an Int.
     */
    fun callPullPcm(out: ShortArray): Int

    // ---- video ----
    fun callVideoSend(
        buf: ByteBuffer,
        offset: Int,
        size: Int,
        keyframe: Boolean,
        rotation: Int,
    ): Int

    /**
     * Fills the caller's buffer and meta array.
     */
    fun callVideoTake(buf: ByteBuffer, meta: IntArray): Int
    fun callVideoNeedKeyframe()
    /**
     * Writes into the caller's IntArray and returns an Int.
     */
    fun callVideoEncoderHint(out: IntArray): Int

    fun callVideoSetCamera(on: Boolean): Int
    fun callVideoRespond(accept: Boolean): Int
    fun callVideoConfigure(mask: Int, receive1080: Boolean, software: Boolean)

    fun callVideoSetThermal(level: Int)

}
