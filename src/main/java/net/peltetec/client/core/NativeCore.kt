/*
 * Wraps every native core call for the client, adding thread and lifecycle checks before anything
 * reaches JNI. Each public method first calls CoreThread.check, then most consult the initialized
 * flag and return a fixed fallback (false, null, an enum default, zero or an error code) instead
 * of calling native. That flag is the only mutable state here: a successful initialize sets it and
 * a successful disconnect clears it, so initialize must precede nearly every other call. Native
 * results arrive as status ints, nullable strings, JSON text or byte layouts, and are mapped into
 * the Kotlin result types before being returned.
 */
package net.peltetec.client.core

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/**
 * The real [CoreApi], backed by the JNI [PelteTecCore] facade.
 *
 * Contract invariants enforced here:
 *  - Every call first checks that it runs on [CoreThread] (see [CoreThread.check]).
 *  - String args: interior NUL would be truncated by C, so an interior-NUL
 *    text/url/mime is rejected (nullable ops return null; status ops return
 *    `INVALID_PARAMETER`), and a NUL char inside a filename is replaced with
 *    `_` before it crosses the boundary.
 */
class NativeCore(private val allowLoopbackWs: Boolean = false) : CoreApi {

    /**
     * Reads the atomic flag, which only initialize (on native success) sets and only disconnect
     * (on native success) clears.
     */
    override val isInitialized: Boolean get() = initialized.get()
    /**
     * Starts false, so every gated method returns its fallback until initialize succeeds.
     */
    private val initialized = AtomicBoolean(false)

    /** Check that we are on the core thread, then run [block] and return its result. */
    private inline fun <T> call(block: () -> T): T {
        // The check runs before the block, so a gated method checks the thread even when it then
        // returns its fallback without calling native.
        CoreThread.check()
        return block()
    }

    /** True if any [parts] contain an interior NUL that JNI/C would truncate. */
    private fun hasNul(vararg parts: String): Boolean =
        parts.any { it.indexOf('\u0000') >= 0 }

    /** Replace any interior NUL with `_` so a filename crosses the boundary intact. */
    private fun cName(name: String): String = name.replace('\u0000', '_')

    /** Send through [send], which fills the expiry holder and returns the message id, or
     *  null on failure; a failure maps to the last native error code. */
    private inline fun sendWithId(invalid: Boolean = false, send: (IntArray) -> String?): SendResult {
        CoreThread.check()
        // Lifecycle is checked before the argument, so an uninitialized call with a NUL in its
        // mime gets NOT_CONNECTED, not INVALID_PARAMETER.
        if (!initialized.get()) return SendResult.Failed(CoreError.NOT_CONNECTED.code)
        if (invalid) return SendResult.Failed(CoreError.INVALID_PARAMETER.code)
        // One-element out-parameter that the native send writes the expiry into; it is read only
        // when an id comes back.
        val expireHolder = IntArray(1)
        val id = send(expireHolder)
        return if (id != null) {
            SendResult.Sent(id, expireHolder[0])
        } else {
            // A native error code of 0 is treated as no code at all, so a null id with
            // lastErrorCode 0 still fails with INTERNAL rather than a misleading 0.
            val code = PelteTecCore.lastErrorCode().let { if (it == 0) null else it } ?: CoreError.INTERNAL.code
            SendResult.Failed(code)
        }
    }

    /** Message-id retry/resend: a negative expiry or an invalid argument is
     *  rejected up front, otherwise the native status code is returned. */
    private inline fun usingId(expireSecs: Int, invalid: Boolean = false, send: () -> Int): Int {
        CoreThread.check()
        if (!initialized.get()) return CoreError.NOT_CONNECTED.code
        // Zero is a valid expiry here; only negatives such as -1 are rejected before native is
        // called.
        if (expireSecs < 0 || invalid) return CoreError.INVALID_PARAMETER.code
        return send()
    }

    override fun initialize(): Boolean = call {
        // Native 0 means success; on failure the flag is left as it was, so a failed repeat
        // initialize does not clear an already-set flag.
        val ok = PelteTecCore.initialize() == 0
        if (ok) initialized.set(true)
        ok
    }

    override fun registerHandler(handler: CoreEventHandler): Boolean = call {
        // Runs whether or not initialize has succeeded; native 0 maps to true.
        PelteTecCore.registerHandler(handler) == 0
    }

    /** The state-store key must be exactly 32 bytes. */
    override fun setStateStore(key: ByteArray): Boolean = call {
        // Short-circuits left to right, so a 16-byte key returns false without reaching native.
        initialized.get() && key.size == 32 && PelteTecCore.setStateStore(key) == 0
    }

    override fun importStateRecord(recordKey: String, sealed: ByteArray): Int = call {
        // Before initialize this returns -3; afterwards the native status passes through
        // unchanged.
        if (!initialized.get()) -3 else PelteTecCore.importStateRecord(recordKey, sealed)
    }

    override fun resealStateRecord(
        ourIk: ByteArray, oldKey: ByteArray, newKey: ByteArray, recordKey: String, sealed: ByteArray,
    ): ResealResult? = call {
        if (!initialized.get()) return@call null
        val out = PelteTecCore.resealStateRecord(ourIk, oldKey, newKey, recordKey, sealed) ?: return@call null
        // Layout: [key length][ASCII record key][resealed bytes, absent if already under the new key]
        val key = String(out, 1, out[0].toInt(), Charsets.US_ASCII)
        if (out.size == key.length + 1) ResealResult.AlreadyNewKey(key)
        else ResealResult.Resealed(key, out.copyOfRange(key.length + 1, out.size))
    }

    /**
     * Not gated on initialize, so state can be cleared after a disconnect has dropped the flag.
     */
    override fun clearState() {
        CoreThread.check()
        PelteTecCore.clearState()
    }

    override fun refreshTrustStore() {
        CoreThread.check()
        PelteTecCore.refreshTrustStore()
    }

    override fun setCoverTraffic(enabled: Boolean, foreground: Boolean) {
        CoreThread.check()
        // Before initialize the request is dropped silently, with nothing to tell the caller.
        if (!initialized.get()) return
        PelteTecCore.setCoverTraffic(enabled, foreground)
    }

    /** Switch the background keepalive mode; ignored before [initialize]. */
    override fun setBackgroundKeepalive(background: Boolean) {
        CoreThread.check()
        if (!initialized.get()) return
        PelteTecCore.setBackgroundKeepalive(background)
    }

    override fun setDeviceSigner(): Boolean = call {
        // Native 0 means success; before initialize the native signer is never touched.
        initialized.get() && PelteTecCore.setDeviceSigner() == 0
    }

    override fun connect(config: CoreConfig, seed: ByteArray): Int = call {
        // Before initialize this returns INTERNAL, unlike most gated status calls here, which
        // return NOT_CONNECTED; the config is passed to native as its JSON form.
        if (!initialized.get()) CoreError.INTERNAL.code
        else PelteTecCore.connectWithSeed(config.toJson(), seed)
    }

    /** Returns 0 when not initialized; a successful disconnect clears the initialized flag. */
    override fun disconnect(): Int = call {
        if (!initialized.get()) {
            0
        } else {
            val rc = PelteTecCore.disconnect()
            // A nonzero rc keeps the flag set, so the instance stays usable and disconnect can be
            // tried again.
            if (rc == 0) initialized.set(false)
            rc
        }
    }

    override fun disconnectTransportOnly() {
        // Does not touch the flag, so isInitialized stays true and gated calls keep reaching
        // native afterwards.
        CoreThread.check()
        PelteTecCore.disconnectTransportOnly()
    }

    /**
     * Not gated; the native status is returned as is.
     */
    override fun reconnect(): Int = call { PelteTecCore.reconnect() }

    override fun connectionState(): ConnectionState = call {
        ConnectionState.from(PelteTecCore.getConnectionState())
    }

    override fun processPending(): Boolean = call {
        // Native 0 means the pending work was processed; before initialize this is false.
        initialized.get() && PelteTecCore.processPending() == 0
    }

    /** Returns a fresh 64-byte identity seed, or null on failure; the buffer is
     *  zeroed on every failure path. */
    override fun generateIdentitySeed(): ByteArray? = call {
        // Native fills this 64-byte buffer in place, so it is allocated here and handed back only
        // on success.
        val seed = ByteArray(64)
        val rc = try {
            PelteTecCore.generateIdentitySeed(seed)
        } catch (e: Throwable) {
            // Wipes any partly written seed before the exception propagates, so no key material is
            // left in the buffer.
            seed.fill(0)
            throw e
        }
        // Only rc 1 counts as success; 0 and any other value wipe the buffer and yield null.
        if (rc == 1) seed else { seed.fill(0); null }
    }

    override fun identityPubkey(): String? = call {
        // An empty native string is mapped to null, so callers see one "absent" value; the two
        // pubkey getters below do the same.
        PelteTecCore.getIdentityPubkey()?.takeIf { it.isNotEmpty() }
    }

    override fun agreementPubkey(): String? = call {
        PelteTecCore.getAgreementPubkey()?.takeIf { it.isNotEmpty() }
    }

    override fun kemPubkey(): String? = call {
        PelteTecCore.getKemPubkey()?.takeIf { it.isNotEmpty() }
    }

    override fun kemPubkeyFromSeed(seed: ByteArray): String? = call {
        // The seed-based variants are not gated and return the native string without the
        // empty-to-null filter.
        PelteTecCore.kemPubkeyFromSeed(seed)
    }

    override fun bundleSignature(): String? = call {
        PelteTecCore.getBundleSignature()?.takeIf { it.isNotEmpty() }
    }

    override fun bundleSignatureFromSeed(seed: ByteArray): String? = call {
        PelteTecCore.bundleSignatureFromSeed(seed)
    }

    override fun verifyCardBundle(ik: String, ak: String, kem: String, sig: String): Boolean = call {
        // Only native 1 means the bundle verified; any other value, 0 included, yields false.
        PelteTecCore.verifyCardBundle(ik, ak, kem, sig) == 1
    }

    override fun deviceKeyBinding(dkPub: ByteArray, hardware: Boolean): String? = call {
        PelteTecCore.deviceKeyBinding(dkPub, hardware)
    }

    override fun verifyDeviceKeyBinding(ik: String, dk: String, hardware: Boolean, dks: String): Boolean = call {
        PelteTecCore.verifyDeviceKeyBinding(ik, dk, hardware, dks) == 1
    }

    override fun pinDeviceKey(identity: String, dk: String, hardware: Boolean, dks: String): Int = call {
        // Same -3 fallback as importStateRecord before initialize.
        if (!initialized.get()) -3 else PelteTecCore.pinDeviceKey(identity, dk, hardware, dks)
    }

    override fun setRecipient(identity: String, agreement: String?): Boolean = call {
        initialized.get() && PelteTecCore.setRecipient(identity, agreement) == 0
    }

    override fun pinPeerKey(identity: String, agreement: String, kem: String?): PinResult = call {
        // Before initialize this returns UNINITIALIZED without calling native; otherwise the
        // native code is mapped by PinResult.from.
        if (!initialized.get()) PinResult.UNINITIALIZED
        else PinResult.from(PelteTecCore.pinPeerKey(identity, agreement, kem))
    }

    // Not gated on initialize, so a reset's wipe, which runs after the logout's disconnect, still
    // reaches native.
    override fun unpinPeerKey(identity: String): Boolean = call {
        PelteTecCore.unpinPeerKey(identity) == 0
    }

    override fun setPeerBlocked(identity: String, blocked: Boolean): Boolean {
        // Not gated on initialize, as unpinPeerKey.
        CoreThread.check()
        return PelteTecCore.setPeerBlocked(identity, blocked) == 0
    }

    override fun peerKeyState(identity: String): PeerKeyState = call {
        // Before initialize this returns NONE, the same value as a peer with no key state, so
        // callers cannot tell the two apart.
        if (!initialized.get()) PeerKeyState.NONE
        else PeerKeyState.from(PelteTecCore.peerKeyState(identity))
    }

    override fun setPeerKeyVersion(identity: String, version: Int): Boolean = call {
        // Negative versions are rejected locally; version 0 is passed through to native.
        initialized.get() && version >= 0 && PelteTecCore.setPeerKeyVersion(identity, version) == 0
    }

    override fun requestCircuit(identity: String): Boolean = call {
        initialized.get() && PelteTecCore.requestCircuit(identity) == 0
    }

    override fun hasSession(identity: String): Boolean = call {
        // Only native 1 means a session exists.
        initialized.get() && PelteTecCore.hasSession(identity) == 1
    }

    override fun setIntro(identity: String, text: String): String? = call {
        // Null covers both failure cases, before initialize and a NUL in the text; the identity
        // argument is not checked for NUL.
        if (initialized.get() && !hasNul(text)) PelteTecCore.setIntro(identity, text) else null
    }

    override fun setIntroWithId(identity: String, text: String, messageId: String): String? = call {
        if (initialized.get() && !hasNul(text)) PelteTecCore.setIntroWithId(identity, text, messageId) else null
    }

    override fun sendMessageWithId(recipient: String, text: String): SendResult {
        // Same steps as sendWithId: thread check, lifecycle, NUL in the text, then an id or the
        // last native error code, falling back to INTERNAL.
        CoreThread.check()
        if (!initialized.get()) return SendResult.Failed(CoreError.NOT_CONNECTED.code)
        if (hasNul(text)) return SendResult.Failed(CoreError.INVALID_PARAMETER.code)
        val expireHolder = IntArray(1)
        val id = PelteTecCore.sendMessageWithId(recipient, text, expireHolder)
        return if (id != null) {
            SendResult.Sent(id, expireHolder[0])
        } else {
            val code = PelteTecCore.lastErrorCode().let { if (it == 0) null else it } ?: CoreError.INTERNAL.code
            SendResult.Failed(code)
        }
    }

    override fun sendMessageUsingId(recipient: String, text: String, messageId: String): SendResult {
        // Unlike the WithId sends, native returns a status here: 0 gives Sent with the caller's
        // messageId, and any other status is returned directly without consulting lastErrorCode.
        CoreThread.check()
        if (!initialized.get()) return SendResult.Failed(CoreError.NOT_CONNECTED.code)
        if (hasNul(text)) return SendResult.Failed(CoreError.INVALID_PARAMETER.code)
        val expireHolder = IntArray(1)
        val code = PelteTecCore.sendMessageUsingId(recipient, text, messageId, expireHolder)
        return if (code == 0) SendResult.Sent(messageId, expireHolder[0])
        else SendResult.Failed(code)
    }

    override fun retryMessageUsingId(recipient: String, text: String, expireSecs: Int, messageId: String): Int {
        // Same order and checks as usingId, with the text as the NUL-checked argument.
        CoreThread.check()
        if (!initialized.get()) return CoreError.NOT_CONNECTED.code
        if (expireSecs < 0 || hasNul(text)) return CoreError.INVALID_PARAMETER.code
        return PelteTecCore.retryMessageUsingId(recipient, text, expireSecs, messageId)
    }

    override fun resendMessageUsingId(recipient: String, text: String, expireSecs: Int, messageId: String): Int {
        // Identical guards to retryMessageUsingId; only the native entry point differs.
        CoreThread.check()
        if (!initialized.get()) return CoreError.NOT_CONNECTED.code
        if (expireSecs < 0 || hasNul(text)) return CoreError.INVALID_PARAMETER.code
        return PelteTecCore.resendMessageUsingId(recipient, text, expireSecs, messageId)
    }

    override fun markMessageSeen(sender: String, messageId: String): Boolean = call {
        // Native 0 means the message was marked seen.
        initialized.get() && PelteTecCore.markMessageSeen(sender, messageId) == 0
    }

    override fun sendReadReceipt(sender: String, messageId: String): Boolean = call {
        initialized.get() && PelteTecCore.sendReadReceipt(sender, messageId) == 0
    }

    override fun safetyNumber(peer: String, myIk: String, myAk: String): String? = call {
        // Before initialize this returns null; afterwards the native result passes through, null
        // or not.
        if (!initialized.get()) null else PelteTecCore.safetyNumber(peer, myIk, myAk)
    }

    override fun markSafetyNumberCompared(
        peer: String, myIk: String, myAk: String, digits: String,
    ): SafetyMarkResult = call {
        // Before initialize this returns UNINITIALIZED; otherwise the native code is mapped by
        // SafetyMarkResult.from.
        if (!initialized.get()) SafetyMarkResult.UNINITIALIZED
        else SafetyMarkResult.from(PelteTecCore.markSafetyNumberCompared(peer, myIk, myAk, digits))
    }

    override fun compareSafetyNumberQr(
        peer: String, myIk: String, myAk: String, scanned: String,
    ): SafetyScanResult = call {
        // Same shape as markSafetyNumberCompared, with the scanned QR text in place of the digits.
        if (!initialized.get()) SafetyScanResult.UNINITIALIZED
        else SafetyScanResult.from(PelteTecCore.compareSafetyNumberQr(peer, myIk, myAk, scanned))
    }

    override fun canonicalOrigin(url: String): String? = call {
        // Not gated on initialize; only the NUL check can stop the native call.
        if (hasNul(url)) null else PelteTecCore.canonicalOrigin(url)
    }

    override fun parseRelayInvite(link: String): RelayInvite? {
        CoreThread.check()
        if (hasNul(link)) return null
        // The constructor flag chooses the Dev parser, so the choice is fixed for the life of this
        // instance.
        val json = if (allowLoopbackWs) PelteTecCore.parseRelayInviteDev(link)
        else PelteTecCore.parseRelayInvite(link)
        return json?.let {
            try {
                val o = JSONObject(it)
                // A missing "url" or "pin" field, or text that is not a JSON object, throws
                // JSONException and is turned into null below.
                RelayInvite(o.getString("url"), o.getString("pin"))
            } catch (e: JSONException) {
                null
            }
        }
    }

    override fun formatRelayInvite(url: String, pin: String): String? = call {
        // Either argument holding a NUL returns null without calling native.
        if (hasNul(url, pin)) null else PelteTecCore.formatRelayInvite(url, pin)
    }

    /** The active connection's relay pin info. Null before [initialize]. */
    override fun relayPinInfo(): RelayPinInfo? = call {
        // The native JSON is handed to RelayPinInfo.parse; a null from native stays null.
        if (!initialized.get()) null
        else PelteTecCore.relayPinInfo()?.let { RelayPinInfo.parse(it) }
    }

    /** Begin a relay pin rotation plan ([RotationPlan]); the fresh seed is
     *  surfaced separately via [takeRotationSeed]. Null before [initialize]. */
    override fun prepareRotation(): RotationPlan? = call {
        // The plan is parsed from native text; the seed for the rotation is fetched separately
        // with takeRotationSeed.
        if (!initialized.get()) null
        else PelteTecCore.prepareRotation()?.let { RotationPlan.parse(it) }
    }

    /** Move the rotation seed out of the core. Returns 64 bytes, or null before
     *  [initialize] or on failure; the buffer is zeroed on every failure path. */
    override fun takeRotationSeed(): ByteArray? {
        CoreThread.check()
        if (!initialized.get()) return null
        val buf = ByteArray(64)
        // Same wipe-then-rethrow guard as generateIdentitySeed, so a throwing native call leaves
        // only zeros in the buffer.
        val rc = try {
            PelteTecCore.takeRotationSeed(buf)
        } catch (e: Throwable) {
            buf.fill(0)
            throw e
        }
        // Only rc 1 returns the seed; any other value wipes the buffer first.
        return if (rc == 1) buf else { buf.fill(0); null }
    }

    /** Announce a pin rotation (`links`) through the core. -3 before
     *  [initialize], the negated `INVALID_PARAMETER` code for an interior NUL,
     *  otherwise the native status. */
    override fun announceRotation(links: String): Int {
        CoreThread.check()
        if (!initialized.get()) return -3
        // The returned value is the negation of INVALID_PARAMETER's code, not the code itself,
        // unlike the send paths.
        if (hasNul(links)) return -CoreError.INVALID_PARAMETER.code
        return PelteTecCore.announceRotation(links)
    }

    override fun sendBinaryWithId(recipient: String, data: ByteArray): SendResult {
        // Binary data gets no NUL check, since raw bytes cross JNI as an array rather than a C
        // string; otherwise this follows sendWithId.
        CoreThread.check()
        if (!initialized.get()) return SendResult.Failed(CoreError.NOT_CONNECTED.code)
        val expireHolder = IntArray(1)
        val id = PelteTecCore.sendBinaryWithId(recipient, data, expireHolder)
        return if (id != null) {
            SendResult.Sent(id, expireHolder[0])
        } else {
            val code = PelteTecCore.lastErrorCode().let { if (it == 0) null else it } ?: CoreError.INTERNAL.code
            SendResult.Failed(code)
        }
    }

    override fun retryBinaryUsingId(
        recipient: String, data: ByteArray, expireSecs: Int, messageId: String,
    ): Int {
        CoreThread.check()
        if (!initialized.get()) return CoreError.NOT_CONNECTED.code
        // Only the expiry is validated; the data is not checked.
        if (expireSecs < 0) return CoreError.INVALID_PARAMETER.code
        return PelteTecCore.retryBinaryUsingId(recipient, data, expireSecs, messageId)
    }

    override fun resendBinaryUsingId(
        recipient: String, data: ByteArray, expireSecs: Int, messageId: String,
    ): Int {
        CoreThread.check()
        if (!initialized.get()) return CoreError.NOT_CONNECTED.code
        // Same guards as retryBinaryUsingId.
        if (expireSecs < 0) return CoreError.INVALID_PARAMETER.code
        return PelteTecCore.resendBinaryUsingId(recipient, data, expireSecs, messageId)
    }

    override fun sendFile(
        recipient: String, name: String, mime: String, data: ByteArray,
    ): SendResult = sendWithId(hasNul(mime)) { expireHolder ->
        PelteTecCore.sendFile(recipient, cName(name), mime, data, expireHolder)
    }

    override fun retryFileUsingId(
        recipient: String, name: String, mime: String, data: ByteArray,
        expireSecs: Int, messageId: String,
    ): Int = usingId(expireSecs, hasNul(mime)) {
        PelteTecCore.retryFileUsingId(recipient, cName(name), mime, data, expireSecs, messageId)
    }

    override fun resendFileUsingId(
        recipient: String, name: String, mime: String, data: ByteArray,
        expireSecs: Int, messageId: String,
    ): Int = usingId(expireSecs, hasNul(mime)) {
        PelteTecCore.resendFileUsingId(recipient, cName(name), mime, data, expireSecs, messageId)
    }

    override fun sanitiseFileName(name: String): String = call {
        // Not gated; a null from native becomes the fixed name "file", so callers always get a
        // string.
        PelteTecCore.sanitiseFileName(cName(name)) ?: "file"
    }

    override fun fileCheck(name: String, data: ByteArray): Int = call {
        // The native status is returned unchanged after NUL replacement in the name.
        PelteTecCore.fileCheck(cName(name), data)
    }

    override fun mediaCheck(kind: Int, data: ByteArray): Boolean = call {
        // Here 0 means the media passed, while the verify calls above treat 1 as success.
        PelteTecCore.mediaCheck(kind, data) == 0
    }

    override fun verifyEd25519(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = call {
        // Success is native 0, as with mediaCheck, not 1 as with verifyCardBundle.
        PelteTecCore.verifyEd25519(publicKey, message, signature) == 0
    }

    override fun setDisappearingTimer(peer: String, secs: Int): TimerChange {
        CoreThread.check()
        // Lifecycle is checked first, so an uninitialized call with secs = -5 gets NOT_CONNECTED,
        // current 0 and applied false.
        if (!initialized.get()) {
            return TimerChange(CoreError.NOT_CONNECTED.code, 0, false)
        }
        // Zero passes this check; only negatives are rejected, e.g. secs = -5 gives
        // INVALID_PARAMETER, 0, false.
        if (secs < 0) {
            return TimerChange(CoreError.INVALID_PARAMETER.code, 0, false)
        }
        // Three out-parameters that native fills: the current timer, an applied flag and optional
        // text.
        val currentHolder = IntArray(1)
        val appliedHolder = IntArray(1)
        val textHolder = arrayOfNulls<String>(1)
        // Lowercasing the peer means "ABC" and "abc" share one timer. The text holder is kept only
        // when code == 0, and any nonzero applied flag becomes true.
        val code = PelteTecCore.setDisappearingTimerEx(peer.lowercase(), secs, currentHolder, appliedHolder, textHolder)
        return TimerChange(code, currentHolder[0], appliedHolder[0] != 0, textHolder[0].takeIf { code == 0 })
    }

    override fun disappearingTimer(peer: String): Int? = call {
        // Keyed by the lowercased peer, as in the setter; a native value outside 0..Int.MAX_VALUE,
        // such as -1, becomes null, as does a null from native.
        if (!initialized.get()) null else PelteTecCore.disappearingTimer(peer.lowercase())?.takeIf { it in 0..Int.MAX_VALUE }?.toInt()
    }

    override fun forgetMessage(messageId: String): Boolean = call {
        // Native 0 means the message was forgotten.
        initialized.get() && PelteTecCore.forgetMessage(messageId) == 0
    }

    override fun callPlace(peer: String): CallStart {
        CoreThread.check()
        if (!initialized.get()) return CallStart.Failed(CoreError.NOT_CONNECTED.code)
        // A null id means failure; the code comes from lastErrorCode, with 0 mapped to INTERNAL as
        // in sendWithId.
        val id = PelteTecCore.callPlace(peer)
        return if (id != null) {
            CallStart.Started(id)
        } else {
            val code = PelteTecCore.lastErrorCode().let { if (it == 0) null else it } ?: CoreError.INTERNAL.code
            CallStart.Failed(code)
        }
    }

    override fun callAnswer(callId: String): Int = call {
        // The native status passes through once initialized.
        if (!initialized.get()) CoreError.NOT_CONNECTED.code else PelteTecCore.callAnswer(callId)
    }

    override fun callDecline(callId: String, busy: Boolean): Int = call {
        // The busy flag is passed to native unchanged.
        if (!initialized.get()) CoreError.NOT_CONNECTED.code else PelteTecCore.callDecline(callId, busy)
    }

    override fun callEnd(callId: String): Int = call {
        if (!initialized.get()) CoreError.NOT_CONNECTED.code else PelteTecCore.callEnd(callId)
    }

    override fun callSetMuted(muted: Boolean) {
        CoreThread.check()
        if (!initialized.get()) return
        PelteTecCore.callSetMuted(muted)
    }

    override fun callPushPcm(pcm: ShortArray): Int = call {
        // Before initialize this returns 0 and no PCM is consumed.
        if (!initialized.get()) 0 else PelteTecCore.callPushPcm(pcm)
    }

    /** Before [initialize] the output is filled with silence. */
    override fun callPullPcm(out: ShortArray): Int = call {
        if (!initialized.get()) { out.fill(0); 0 } else PelteTecCore.callPullPcm(out)
    }

    override fun callPollEvent(): String? = call {
        // Before initialize there are no events, so this returns null.
        if (!initialized.get()) null else PelteTecCore.callPollEvent()
    }

    /** Place an outgoing video call. Returns the call id, or the last native
     *  error code on failure. */
    override fun callPlaceVideo(peer: String): CallStart {
        CoreThread.check()
        if (!initialized.get()) return CallStart.Failed(CoreError.NOT_CONNECTED.code)
        // Same failure mapping as callPlace, using the video entry point.
        val id = PelteTecCore.callPlaceVideo(peer)
        return if (id != null) {
            CallStart.Started(id)
        } else {
            val code = PelteTecCore.lastErrorCode().let { if (it == 0) null else it } ?: CoreError.INTERNAL.code
            CallStart.Failed(code)
        }
    }

    /** Turn the local video send path on/off mid-call. */
    override fun callVideoSetCamera(on: Boolean): Int = call {
        // The native status passes through once initialized.
        if (!initialized.get()) CoreError.NOT_CONNECTED.code else PelteTecCore.callVideoSetCamera(on)
    }

    /** Accept/refuse an incoming video invite for a call. */
    override fun callVideoRespond(accept: Boolean): Int = call {
        // The native status passes through once initialized.
        if (!initialized.get()) CoreError.NOT_CONNECTED.code else PelteTecCore.callVideoRespond(accept)
    }

    override fun callVideoConfigure(mask: Int, receive1080: Boolean, software: Boolean) {
        CoreThread.check()
        // Not gated on initialize, so the configuration can be set before the core is up.
        PelteTecCore.callVideoConfigure(mask, receive1080, software)
    }

    override fun callVideoSetThermal(level: Int) {
        CoreThread.check()
        // Before initialize the thermal level is dropped silently.
        if (initialized.get()) PelteTecCore.callVideoSetThermal(level)
    }

    override fun callVideoEncoderHint(out: IntArray): Int = call {
        // Before initialize this returns 0 and leaves out untouched.
        if (!initialized.get()) 0 else PelteTecCore.callVideoEncoderHint(out)
    }

    override fun callVideoSend(buf: ByteBuffer, offset: Int, size: Int, keyframe: Boolean, rotation: Int): Int = call {
        // Before initialize the frame is dropped and 0 is returned; the offset and size are passed
        // through unchecked.
        if (!initialized.get()) 0 else PelteTecCore.callVideoSend(buf, offset, size, keyframe, rotation)
    }

    override fun callVideoTake(buf: ByteBuffer, meta: IntArray): Int = call {
        // Before initialize this returns 0 and neither the buffer nor meta is touched.
        if (!initialized.get()) 0 else PelteTecCore.callVideoTake(buf, meta)
    }

    override fun callVideoNeedKeyframe() {
        CoreThread.check()
        // Before initialize the keyframe request is dropped silently.
        if (initialized.get()) PelteTecCore.callVideoNeedKeyframe()
    }

}
