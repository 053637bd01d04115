package net.peltetec.client.core

import java.nio.ByteBuffer

/**
 * JNI surface of the native client core. The native entry points' exported names are fixed by
 * the JVM lookup scheme, so this class's package, class name and method names must not change
 * without the matching native changes.
 */
object PelteTecCore {
    /**
     * Every shown read and write of this flag happens inside the synchronized [load].
     */
    @Volatile
    private var loaded = false

    /**
     * Loads the `peltetec_core` native library once.
     *
     * @throws UnsatisfiedLinkError when the library cannot be loaded.
     */
    @Synchronized
    fun load() {
        if (!loaded) {
            System.loadLibrary("peltetec_core")
            // Set only after loadLibrary returns. If loadLibrary throws UnsatisfiedLinkError, the
            // flag stays false and a later load() tries again.
            loaded = true
        }
    }

    /**
     * Calling any external function before [load] succeeds throws UnsatisfiedLinkError, because
     * the JVM cannot bind the method yet. None of these are overloaded, so binding can use the
     * short exported name. That name carries package, class and method but no parameter types. A
     * change in a parameter's type or order here must therefore be mirrored natively, as binding
     * may not catch the mismatch.
     */
    external fun initialize(): Int
    external fun lastErrorCode(): Int
    external fun hasSession(identity: String): Int
    external fun resealStateRecord(
        ourIk: ByteArray,
        oldKey: ByteArray,
        newKey: ByteArray,
        recordKey: String,
        sealed: ByteArray,
    ): ByteArray?

    external fun importStateRecord(recordKey: String, sealed: ByteArray): Int
    external fun prepareRotation(): String?
    external fun announceRotation(linksHex: String): Int
    external fun takeRotationSeed(out: ByteArray): Int
    external fun refreshTrustStore(): Int
    external fun processPending(): Int
    external fun kemPubkeyFromSeed(seed: ByteArray): String?
    external fun bundleSignatureFromSeed(seed: ByteArray): String?
    external fun generateIdentitySeed(out: ByteArray): Int
    external fun pinPeerKey(identity: String, agreement: String, kem: String?): Int
    external fun unpinPeerKey(identity: String): Int
    external fun setPeerKeyVersion(identity: String, version: Int): Int
    external fun peerKeyState(identity: String): Int
    external fun setPeerBlocked(identity: String, blocked: Boolean): Int
    external fun markMessageSeen(sender: String, messageId: String): Int
    external fun safetyNumber(peer: String, myIk: String, myAk: String): String?
    external fun markSafetyNumberCompared(
        peer: String,
        myIk: String,
        myAk: String,
        digits: String,
    ): Int

    /**
     * Returns a raw code; map it with [SafetyScanResult.from], where 1 means match and 0 means
     * mismatch. [markSafetyNumberCompared] uses [SafetyMarkResult] instead, where 0 means OK, so
     * the two codes are not interchangeable.
     */
    external fun compareSafetyNumberQr(
        peer: String,
        myIk: String,
        myAk: String,
        scanned: String,
    ): Int

    /**
     * Arrays are passed by reference, so anything the native side stores into these
     * caller-allocated arrays is visible to the caller after return.
     */
    external fun setDisappearingTimerEx(
        peer: String,
        secs: Int,
        currentOut: IntArray,
        appliedOut: IntArray,
        introDroppedOut: Array<String?>,
    ): Int

    external fun disappearingTimer(peer: String): Long
    external fun formatRelayInvite(url: String, pin: String): String?
    external fun parseRelayInvite(link: String): String?
    external fun parseRelayInviteDev(link: String): String?
    external fun canonicalOrigin(url: String): String?
    external fun callPlace(peer: String): String?
    external fun callAnswer(callId: String): Int
    external fun callDecline(callId: String, busy: Boolean): Int
    external fun callEnd(callId: String): Int
    external fun callSetMuted(muted: Boolean): Int

    /** Places a video call. */
    external fun callPlaceVideo(peer: String): String?

    /** Configures the video codec mask, 1080p receive and software encoding. */
    external fun callVideoConfigure(codecMask: Int, receive1080: Boolean, softwareEncoder: Boolean): Int

    /** Sends one encoded video frame. */
    external fun callVideoSend(
        buf: ByteBuffer, offset: Int, size: Int, keyframe: Boolean, rotation: Int,
    ): Int

    /** Takes the next received video frame into [buf]; metadata into [meta]. */
    external fun callVideoTake(buf: ByteBuffer, meta: IntArray): Int

    external fun callVideoNeedKeyframe(): Int

    /** Accepts (`true`) or declines (`false`) an incoming video request. */
    external fun callVideoRespond(accept: Boolean): Int

    /** Enables/disables sending this party's own video. */
    external fun callVideoSetCamera(on: Boolean): Int

    /** Reports the device thermal level. */
    external fun callVideoSetThermal(level: Int): Int

    /** Fills [out] with the encoder hint for the capture pipeline. */
    external fun callVideoEncoderHint(out: IntArray): Int

    /**
     * Each Short holds one 16-bit PCM sample.
     */
    external fun callPushPcm(pcm: ShortArray): Int

    /** Pulls decoded peer audio into [out]. */
    external fun callPullPcm(out: ShortArray): Int
    external fun callPollEvent(): String?

    /** The relay pin info as JSON (see [RelayPinInfo.parse]), or `null`. */
    external fun relayPinInfo(): String?
    external fun setRecipient(identity: String, agreement: String?): Int

    /** Connects using [configJson] and the identity [seed]. */
    external fun connectWithSeed(configJson: String, seed: ByteArray): Int

    external fun disconnect(): Int
    external fun reconnect(): Int
    external fun disconnectTransportOnly(): Int
    external fun getConnectionState(): Int
    external fun getIdentityPubkey(): String?
    external fun getAgreementPubkey(): String?
    external fun getKemPubkey(): String?
    external fun getBundleSignature(): String?

    external fun forgetMessage(messageId: String): Int

    /** Sets the intro text for [identity]. */
    external fun setIntro(identity: String, text: String?): String

    /** Like [setIntro] but under a caller-supplied message id. */
    external fun setIntroWithId(identity: String, text: String?, messageId: String): String

    external fun requestCircuit(identity: String): Int

    /** Verifies a signed card bundle. */
    external fun verifyCardBundle(ik: String, ak: String, kem: String, sig: String): Int

    /** Pins a peer's device key. */
    external fun pinDeviceKey(identity: String, dk: String, hardware: Boolean, dks: String): Int

    external fun deviceKeyBinding(dkPub: ByteArray, hardware: Boolean): String?

    external fun verifyDeviceKeyBinding(ik: String, dk: String, hardware: Boolean, dks: String): Int

    /**
     * Under the Ed25519 standard, public keys are 32 bytes and signatures 64 bytes.
     */
    external fun verifyEd25519(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Int

    /** Sends a message under a caller-supplied id; the expiry is written into [expireOut]. */
    external fun sendMessageUsingId(
        recipient: String,
        text: String,
        messageId: String,
        expireOut: IntArray,
    ): Int

    external fun sendBinaryWithId(
        recipient: String,
        data: ByteArray,
        expireOut: IntArray,
    ): String?

    external fun retryMessageUsingId(
        recipient: String,
        text: String,
        expireSecs: Int,
        messageId: String,
    ): Int

    /** Retries a failed file send under the same message id. */
    external fun retryFileUsingId(
        recipient: String,
        name: String,
        mime: String,
        data: ByteArray,
        expireSecs: Int,
        messageId: String,
    ): Int

    /** Retries a failed binary send under the same message id. */
    external fun retryBinaryUsingId(
        recipient: String,
        data: ByteArray,
        expireSecs: Int,
        messageId: String,
    ): Int

    /** Sends one file. */
    external fun sendFile(
        recipient: String,
        name: String,
        mime: String,
        data: ByteArray,
        expireOut: IntArray,
    ): String?

    /** Resends a file under an existing message id. */
    external fun resendFileUsingId(
        recipient: String,
        name: String,
        mime: String,
        data: ByteArray,
        expireSecs: Int,
        messageId: String,
    ): Int

    /** Checks a file's name and data. */
    external fun fileCheck(name: String, data: ByteArray): Int

    /** Checks media data of the given kind. */
    external fun mediaCheck(kind: Int, data: ByteArray): Int

    /** Sanitises a file name. */
    external fun sanitiseFileName(name: String): String

    /** Switches the keepalive between foreground and background. */
    external fun setBackgroundKeepalive(background: Boolean): Int

    /** Enables or disables cover traffic. */
    external fun setCoverTraffic(enabled: Boolean, foreground: Boolean): Int

    /** Installs the device signer. */
    external fun setDeviceSigner(): Int

    /** Registers the core event handler. */
    external fun registerHandler(handler: CoreEventHandler): Int

    /** Installs the key that seals persisted state. */
    external fun setStateStore(key: ByteArray): Int

    /** Clears persisted state. */
    external fun clearState(): Int

    external fun sendMessageWithId(
        recipient: String,
        text: String,
        expireOut: IntArray,
    ): String?

    external fun sendReadReceipt(sender: String, messageId: String): Int

    external fun resendMessageUsingId(
        recipient: String,
        text: String,
        expireSecs: Int,
        messageId: String,
    ): Int

    external fun resendBinaryUsingId(
        recipient: String,
        data: ByteArray,
        expireSecs: Int,
        messageId: String,
    ): Int
}
