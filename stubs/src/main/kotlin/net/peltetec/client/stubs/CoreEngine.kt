// Stand-in for libpeltetec_core, the native core behind core/PelteTecCore.kt: one instance is one
// core. ShadowPelteTecCore hands the app's calls to one; a test can run another as the peer. Its
// methods are PelteTecCore's externals, with their return codes (CoreError codes, the PinResult,
// SafetyMarkResult and SafetyScanResult codes, 1 for a good seed and for a valid card bundle or
// device binding, 0 for a valid verifyEd25519 signature). It computes keys from the seed
// (Ed25519, X25519, ML-KEM-768), bundle signatures, device-key bindings, safety numbers, relay
// pins, origins and invites; it connects to the relay stand-in (Relay) at the host and port of
// the config's server_url, checking the relay's identity against relay_pin; and through it
// carries messages, binary messages and files (with the relay's acceptance and the peer's
// delivered and read receipts), knocks with intros (a request at a peer that has not pinned the
// sender), circuits, disappearing timers, rotation announcements (the peer takes the signed new
// keys and opens a fresh circuit to them, so both sides have one again after the rotator's core
// dropped its sessions), and calls: signalling, audio, and video (a video call or a camera turned
// on mid-call, requests to switch to video and their answers, the negotiated codec, frames with
// their keyframe flag and rotation, keyframe requests, and the encoder hint from the peer's 1080p
// wish, this side's software encoder and thermal level). Sessions and timers are kept in records
// sealed under the state-store key. Events go to the registered handler from the engine's own
// thread, never inside the calling method.
//
// Left out: session encryption (frames cross the relay as plain JSON, and the relay's word on who
// sent one is trusted), TLS (wss:// is dialled as plain TCP), audio and video codecs (PCM and the
// encoder's units cross as they are; there is no congestion control), cover traffic and keepalive
// (the settings are only taken), the relay rotating its key, and a trust store to refresh. The
// camera device is absent here (Robolectric has none and no served package gives CameraX one), so
// a video call's own camera never opens: the app's camera-failure handling turns it off and tells
// the peer, and only the peer's video is seen.
package net.peltetec.client.stubs

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

class CoreEngine {

    /** The app's CoreEventHandler, reached by name: the stand-ins are built before the app. */
    private class Handler(private val target: Any) {
        private fun method(name: String, vararg types: Class<*>) =
            target.javaClass.getMethod(name, *types).apply { isAccessible = true }

        private val onEvent = method("onEvent", Int::class.javaPrimitiveType!!, String::class.java)
        private val write = method("writeStateRecord", String::class.java, ByteArray::class.java)

        fun onEvent(kind: Int, json: String) {
            onEvent.invoke(target, kind, json)
        }

        fun writeStateRecord(key: String, sealed: ByteArray?): Int = write.invoke(target, key, sealed) as Int
    }

    private class Config(json: JSONObject) {
        val origin = RelayLinks.origin(json.getString("server_url")) ?: throw JSONException("server_url")
        val pin: String? = json.optString("relay_pin").ifEmpty { null }
        val strict = json.optBoolean("relay_pin_strict", false)
        val attempts = json.optInt("reconnect_max_attempts", 5)
        val identityVersion = json.optInt("identity_version", 0)
        val rotationLinks: String? = json.optString("rotation_links_hex").ifEmpty { null }
        val unreached: List<String> = json.optJSONArray("rotation_unreached_hex")
            ?.let { a -> (0 until a.length()).map { a.getString(it).lowercase() } }.orEmpty()
    }

    private class Link(val socket: Socket, val generation: Int) {
        private val out = socket.getOutputStream().bufferedWriter()
        val input = socket.getInputStream().bufferedReader()

        fun send(line: String) = synchronized(this) {
            try {
                out.write(line)
                out.write("\n")
                out.flush()
            } catch (e: IOException) {
                // The reading thread notices the closed socket and reconnects.
            }
        }
    }

    private class Pin(val agreement: String, var kem: String?)

    private class Call(val id: String, val peer: String, val outgoing: Boolean, val video: Boolean) {
        val startedAt = now()
        var ringing = false
        var connectedAt = 0L
        /** Both sides have consented to video: a video call once answered, or an accepted request. */
        var agreed = false
        var camera = false
        var peerCamera = false
        /** The peer's codec mask and 1080p wish, from its offer or answer; -1 until then. */
        var peerCodecs = -1
        var peerRx1080 = false
        var requestIn = false
        /** The peer's decoder asked for a keyframe that has not been sent yet. */
        var keyWanted = false
        var sent = 0
        var hint = IntArray(0)
        var hintGeneration = 0
    }

    /** One received video frame as the peer's encoder gave it. */
    private class VideoFrame(val data: ByteArray, val keyframe: Boolean, val seq: Int, val rotation: Int)

    private val lock = Any()
    private val daemon = ThreadFactory { r -> Thread(r, "core-engine").apply { isDaemon = true } }
    private val events = Executors.newSingleThreadExecutor(daemon)
    private val clock = Executors.newSingleThreadScheduledExecutor(daemon)
    private val lastError = ThreadLocal.withInitial { 0 }

    @Volatile private var handler: Handler? = null
    private var keys: Keys? = null
    private var config: Config? = null
    private var link: Link? = null
    /** Moves on every connect and disconnect, so an older connection's thread stops. */
    private var generation = 0
    @Volatile private var state = DISCONNECTED
    private var pinInfo: String? = null
    private var stateKey: ByteArray? = null
    private val pins = HashMap<String, Pin>()
    private val blocked = HashSet<String>()
    /** Pinned peers that have since shown another agreement key. */
    private val mismatched = HashSet<String>()
    private val sessions = HashSet<String>()
    private val timers = HashMap<String, Int>()
    /** Frames the relay has not yet accepted, by reference, in order. */
    private val outbox = LinkedHashMap<String, String>()
    /** References that are message ids, whose acceptance is an event. */
    private val awaitingAccept = HashSet<String>()
    /** "sender/message id" of messages already delivered here. */
    private val seen = HashSet<String>()
    private var rotation: Keys? = null
    private var call: Call? = null
    private val callEvents = ConcurrentLinkedQueue<String>()
    private val pcmIn = ConcurrentLinkedQueue<Short>()
    private val videoIn = ConcurrentLinkedQueue<VideoFrame>()
    @Volatile private var muted = false
    /** How long a placed call rings unanswered before this core gives up on it. */
    @Volatile var ringMs = RING_MS

    private fun fail(code: Int): Int = code.also { lastError.set(it) }

    private fun emit(kind: Int, json: JSONObject) {
        val text = json.toString()
        events.execute { runCatching { handler?.onEvent(kind, text) } }
    }

    private fun peerOf(identity: String) = identity.lowercase()

    // --- connection and lifecycle ------------------------------------------------------------

    fun initialize(): Int = 0

    fun lastErrorCode(): Int = lastError.get()

    fun registerHandler(handler: Any): Int {
        this.handler = Handler(handler)
        return 0
    }

    fun connectWithSeed(configJson: String, seed: ByteArray): Int {
        val cfg = try {
            Config(JSONObject(configJson))
        } catch (e: JSONException) {
            return fail(INVALID_CONFIG)
        }
        if (seed.size != 64) return fail(INVALID_PARAMETER)
        val (k, gen) = synchronized(lock) {
            dropLink()
            if (keys?.seed?.contentEquals(seed) != true) {
                keys = Keys(seed)
                // Frames queued under another identity are not sent under this one.
                outbox.clear()
                awaitingAccept.clear()
            }
            config = cfg
            keys!! to generation
        }
        thread(isDaemon = true, name = "core-engine-net") { run(cfg, k, gen) }
        return 0
    }

    fun disconnect(): Int {
        synchronized(lock) {
            dropLink()
            config = null
            setState(generation, DISCONNECTED)
        }
        return 0
    }

    fun disconnectTransportOnly(): Int {
        synchronized(lock) {
            dropLink()
            setState(generation, DISCONNECTED)
        }
        return 0
    }

    /** 0 once a dial has started again; NOT_CONNECTED when never configured. */
    fun reconnect(): Int {
        val (cfg, k, gen) = synchronized(lock) {
            val cfg = config ?: return fail(NOT_CONNECTED)
            if (link != null) return 0
            dropLink()
            Triple(cfg, keys!!, generation)
        }
        thread(isDaemon = true, name = "core-engine-net") { run(cfg, k, gen) }
        return 0
    }

    fun getConnectionState(): Int = state

    /** Disconnects and stops this core's threads; it is not used again. */
    fun close() {
        disconnect()
        events.shutdown()
        clock.shutdownNow()
    }

    fun processPending(): Int = if (state == CONNECTED) 0 else fail(NOT_CONNECTED)

    fun setBackgroundKeepalive(background: Boolean): Int = 0

    /** The cover-traffic setting as last taken; no cover traffic is sent. */
    @Volatile var coverTraffic = false
        private set

    fun setCoverTraffic(enabled: Boolean, foreground: Boolean): Int {
        coverTraffic = enabled
        return 0
    }

    fun refreshTrustStore(): Int = 0

    /** Holds [lock]. */
    private fun dropLink() {
        generation++
        link?.let { runCatching { it.socket.close() } }
        link = null
    }

    /** Holds [lock] or takes it. */
    private fun setState(gen: Int, s: Int) = synchronized(lock) {
        if (gen != generation || state == s) return
        state = s
        emit(STATE, JSONObject().put("state", s))
    }

    /** The connection thread: dial, prove the relay, read until the link drops, dial again. */
    private fun run(cfg: Config, k: Keys, gen: Int) {
        if (cfg.pin == null && cfg.strict) return refuse(gen, "A saved relay identity is required")
        var failures = 0
        var wasUp = false
        val (host, port) = RelayLinks.hostPort(cfg.origin)
        while (true) {
            // A dial of an older connection would take this identity's place at the relay.
            if (synchronized(lock) { gen != generation }) return
            setState(gen, if (wasUp || failures > 0) RECONNECTING else CONNECTING)
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), 5_000)
                    val l = Link(s, gen)
                    val nonce = StandInCrypto.randomBytes(16).hex()
                    l.send("hello\t${Relay.PROTOCOL}\t${k.identity.hex()}\t$nonce")
                    val w = (l.input.readLine() ?: throw IOException("closed")).split('\t')
                    val relayKey = w.getOrNull(2)?.unhex()
                    val problem = when {
                        w[0] != "welcome" || w.size < 5 -> "The relay could not prove its identity"
                        w[1] != Relay.PROTOCOL -> "relay and client protocol versions differ; update pelteTec"
                        !StandInCrypto.verify(relayKey, Relay.challenge(nonce, k.identity.hex()), w[4].unhex()) ->
                            "The relay could not prove its identity"
                        cfg.pin != null && cfg.pin != RelayLinks.pin(relayKey!!) -> "The relay's identity changed"
                        else -> null
                    }
                    if (problem != null) return refuse(gen, problem)
                    if (!attach(l, cfg, RelayLinks.pin(relayKey!!), w[3].toLongOrNull() ?: 0, wasUp)) return
                    wasUp = true
                    failures = 0
                    while (true) {
                        val f = (l.input.readLine() ?: break).split('\t', limit = 4)
                        synchronized(lock) {
                            if (gen != generation) return
                            receive(l, f)
                        }
                    }
                }
            } catch (e: IOException) {
                // Unreachable or dropped: dial again below.
            }
            synchronized(lock) {
                if (gen != generation) return
                link = null
            }
            if (++failures > cfg.attempts) return setState(gen, DISCONNECTED)
            setState(gen, RECONNECTING)
            Thread.sleep(RETRY_MS)
        }
    }

    private fun refuse(gen: Int, text: String) = synchronized(lock) {
        if (gen != generation) return
        emit(ERROR, JSONObject().put("message", text))
        setState(gen, ERROR_STATE)
    }

    private fun attach(l: Link, cfg: Config, relayPin: String, version: Long, resumed: Boolean): Boolean =
        synchronized(lock) {
            if (l.generation != generation) return false
            link = l
            pinInfo = JSONObject().put("origin", cfg.origin).put("pin", relayPin).put("version", version)
                .put("source", if (cfg.pin == relayPin) "pinned" else "tofu").toString()
            setState(l.generation, CONNECTED)
            if (resumed) emit(RECONNECT, JSONObject())
            outbox.values.forEach(l::send)
            // Circuits live as long as a connection: those with a session open again.
            keys?.let { k -> sessions.forEach { post(it, knock(k)) } }
            // Peers a rotation has not yet reached hear of it again.
            cfg.rotationLinks?.let { links -> cfg.unreached.forEach { post(it, JSONObject().put("t", "rotated").put("links", links)) } }
            true
        }

    /** Holds [lock]: one line from the relay. */
    private fun receive(l: Link, f: List<String>) {
        when (f[0]) {
            "accepted" -> {
                outbox.remove(f[1])
                if (awaitingAccept.remove(f[1])) emit(MESSAGE_DELIVERED, JSONObject().put("message_id", f[1]))
            }
            "mail" -> {
                handle(f[2], f[3])
                l.send("ack\t${f[1]}")
            }
            "pass" -> handle(f[1], f[2])
        }
    }

    /** Queues a frame for [to] until the relay accepts it. Holds [lock]. */
    private fun post(to: String, body: JSONObject, messageId: String? = null) {
        val ref = messageId ?: StandInCrypto.newId()
        val line = "send\t$to\t$ref\t$body"
        outbox[ref] = line
        if (messageId != null) awaitingAccept.add(ref)
        link?.send(line)
    }

    /** A frame the relay drops unless [to] is online: calls and their audio. */
    private fun pass(to: String, body: JSONObject) {
        synchronized(lock) { link }?.send("pass\t$to\t$body")
    }

    // --- identity and device keys -------------------------------------------------------------

    fun generateIdentitySeed(out: ByteArray): Int {
        if (out.size != 64) return 0
        StandInCrypto.randomBytes(64).copyInto(out)
        // The new identity is this core's from now on, before any connect.
        synchronized(lock) { keys = Keys(out) }
        return 1
    }

    private fun keysOf(seed: ByteArray): Keys? =
        if (seed.size != 64) null else synchronized(lock) { keys?.takeIf { it.seed.contentEquals(seed) } } ?: Keys(seed)

    fun kemPubkeyFromSeed(seed: ByteArray): String? = keysOf(seed)?.kem?.hex()

    fun bundleSignatureFromSeed(seed: ByteArray): String? = keysOf(seed)?.bundleSignature?.hex()

    fun getIdentityPubkey(): String? = synchronized(lock) { keys }?.identity?.hex()

    fun getAgreementPubkey(): String? = synchronized(lock) { keys }?.agreement?.hex()

    fun getKemPubkey(): String? = synchronized(lock) { keys }?.kem?.hex()

    fun getBundleSignature(): String? = synchronized(lock) { keys }?.bundleSignature?.hex()

    fun verifyCardBundle(ik: String, ak: String, kem: String, sig: String): Int {
        val msg = ak.unhex()?.let { a -> kem.unhex()?.let { a + it } }
        return if (StandInCrypto.verify(ik.unhex(), msg, sig.unhex())) 1 else 0
    }

    fun setDeviceSigner(): Int = 0

    private fun binding(dk: ByteArray, hardware: Boolean) =
        "peltetec-dk/1".toByteArray() + dk + byteArrayOf(if (hardware) 1 else 0)

    fun deviceKeyBinding(dkPub: ByteArray, hardware: Boolean): String? {
        val k = synchronized(lock) { keys } ?: return null
        if (dkPub.size != 65 || dkPub[0] != 4.toByte()) return null
        return k.sign(binding(dkPub, hardware)).hex()
    }

    fun verifyDeviceKeyBinding(ik: String, dk: String, hardware: Boolean, dks: String): Int {
        val msg = dk.unhex()?.let { binding(it, hardware) }
        return if (StandInCrypto.verify(ik.unhex(), msg, dks.unhex())) 1 else 0
    }

    fun pinDeviceKey(identity: String, dk: String, hardware: Boolean, dks: String): Int =
        if (verifyDeviceKeyBinding(identity, dk, hardware, dks) == 1) 0 else -1

    fun verifyEd25519(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Int =
        if (StandInCrypto.verify(publicKey, message, signature)) 0 else 1

    // --- trust, pins and safety numbers -------------------------------------------------------

    fun pinPeerKey(identity: String, agreement: String, kem: String?): Int = synchronized(lock) {
        val peer = peerOf(identity)
        val ak = agreement.lowercase()
        val kemHex = kem?.lowercase()?.takeIf { it.isNotEmpty() }
        if (peer.unhex()?.size != 32 || ak.unhex()?.size != 32) return -1
        if (kemHex != null && kemHex.unhex()?.size != KEM_BYTES) return -1
        val current = pins[peer]
        if (current != null && current.agreement != ak) return -2
        if (pins.any { (id, p) -> id != peer && p.agreement == ak }) return -4
        if (current == null) pins[peer] = Pin(ak, kemHex) else if (kemHex != null) current.kem = kemHex
        mismatched.remove(peer)
        0
    }

    fun unpinPeerKey(identity: String): Int = synchronized(lock) {
        val peer = peerOf(identity)
        pins.remove(peer)
        mismatched.remove(peer)
        if (sessions.remove(peer)) persist(peer)
        0
    }

    fun setPeerKeyVersion(identity: String, version: Int): Int = 0

    fun peerKeyState(identity: String): Int = synchronized(lock) {
        val peer = peerOf(identity)
        when {
            peer in blocked -> 4
            peer in mismatched -> 2
            peer in pins -> 1
            else -> 0
        }
    }

    fun setPeerBlocked(identity: String, blocked: Boolean): Int = synchronized(lock) {
        if (blocked) this.blocked.add(peerOf(identity)) else this.blocked.remove(peerOf(identity))
        0
    }

    fun safetyNumber(peer: String, myIk: String, myAk: String): String? {
        val ak = synchronized(lock) { pins[peerOf(peer)]?.agreement } ?: return null
        return StandInCrypto.safetyNumber(myIk.lowercase(), myAk.lowercase(), peerOf(peer), ak)
    }

    private fun isDigits(s: String) = s.length == 60 && s.all { it in '0'..'9' }

    fun markSafetyNumberCompared(peer: String, myIk: String, myAk: String, digits: String): Int {
        if (!isDigits(digits)) return -1
        val current = safetyNumber(peer, myIk, myAk) ?: return -2
        return if (current == digits) 0 else -5
    }

    fun compareSafetyNumberQr(peer: String, myIk: String, myAk: String, scanned: String): Int {
        val digits = scanned.trim().removePrefix("sn:1:")
        if (!scanned.trim().startsWith("sn:1:") || !isDigits(digits)) return -1
        val current = safetyNumber(peer, myIk, myAk) ?: return -2
        return if (current == digits) 1 else 0
    }

    // --- relay ---------------------------------------------------------------------------------

    fun canonicalOrigin(url: String): String? = RelayLinks.origin(url)

    fun formatRelayInvite(url: String, pin: String): String? = RelayLinks.invite(url, pin)

    fun parseRelayInvite(link: String): String? = invite(link, false)

    fun parseRelayInviteDev(link: String): String? = invite(link, true)

    private fun invite(link: String, dev: Boolean) =
        RelayLinks.parseInvite(link, dev)?.let { (url, pin) -> JSONObject().put("url", url).put("pin", pin).toString() }

    fun relayPinInfo(): String? = synchronized(lock) { pinInfo?.takeIf { state == CONNECTED } }

    // --- circuits, requests and intros --------------------------------------------------------

    fun hasSession(identity: String): Int = synchronized(lock) { if (peerOf(identity) in sessions) 1 else 0 }

    fun setRecipient(identity: String, agreement: String?): Int = 0

    private fun knock(k: Keys, introId: String = "", text: String = "") = JSONObject().put("t", "knock")
        .put("ak", k.agreement.hex()).put("kem", k.kem.hex()).put("ver", config?.identityVersion ?: 0)
        .put("hour", now() / 3_600_000).put("intro_id", introId).put("intro_text", text).put("intro_at", now())

    fun requestCircuit(identity: String): Int = synchronized(lock) {
        val k = keys ?: return fail(NOT_CONNECTED)
        if (peerOf(identity) in blocked) return fail(PEER_BLOCKED)
        post(peerOf(identity), knock(k))
        0
    }

    fun setIntro(identity: String, text: String?): String = setIntroWithId(identity, text, StandInCrypto.newId())

    /** The intro rides on a knock: a request where the peer has not pinned us, else a message. */
    fun setIntroWithId(identity: String, text: String?, messageId: String): String = synchronized(lock) {
        val k = keys ?: return messageId.also { fail(NOT_CONNECTED) }
        post(peerOf(identity), knock(k, messageId.lowercase(), text.orEmpty()))
        messageId
    }

    private fun onKnock(from: String, b: JSONObject) {
        val ak = b.optString("ak")
        val pin = pins[from]
        val introId = b.optString("intro_id")
        when {
            pin == null -> emit(
                MESSAGE_REQUEST,
                JSONObject().put("identity", from).put("agreement", ak).put("kem", b.optString("kem"))
                    .put("issued_hour", b.optLong("hour")).put("intro_id", introId)
                    .put("intro_text", b.optString("intro_text")).put("intro_sent_at_ms", b.optLong("intro_at"))
                    .put("key_version", b.optInt("ver")),
            )
            pin.agreement != ak -> mismatch(from, ak)
            else -> {
                learnKem(from, pin, b.optString("kem"))
                post(from, JSONObject().put("t", "circuit").put("ak", keys!!.agreement.hex()).put("kem", keys!!.kem.hex()))
                establish(from, initiator = false)
                if (introId.isNotEmpty()) {
                    val text = b.optString("intro_text").toByteArray().hex()
                    onMessage(from, JSONObject().put("mid", introId).put("kind", 1).put("hex", text).put("exp", 0).put("ts", b.optLong("intro_at")), false)
                }
            }
        }
    }

    private fun onCircuit(from: String, b: JSONObject) {
        val pin = pins[from] ?: return
        val ak = b.optString("ak")
        if (pin.agreement != ak) return mismatch(from, ak)
        learnKem(from, pin, b.optString("kem"))
        establish(from, initiator = true)
    }

    private fun mismatch(from: String, ak: String) {
        mismatched.add(from)
        emit(PEER_KEY, JSONObject().put("peer", from).put("code", 2).put("agreement", ak))
    }

    private fun learnKem(from: String, pin: Pin, kem: String) {
        if (pin.kem != null || kem.unhex()?.size != KEM_BYTES) return
        pin.kem = kem
        // KeyChanges reads the learned KEM key from the agreement field.
        emit(PEER_KEY, JSONObject().put("peer", from).put("code", 5).put("agreement", kem))
    }

    private fun establish(peer: String, initiator: Boolean) {
        sessions.add(peer)
        persist(peer)
        emit(CIRCUIT_ESTABLISHED, JSONObject().put("peer", peer).put("initiator", initiator))
    }

    // --- messages and files -------------------------------------------------------------------

    /** Queues a message frame for a pinned, unblocked [recipient]; 0 or the CoreError code. */
    private fun deliver(recipient: String, messageId: String, body: JSONObject, expireSecs: Int?, expireOut: IntArray?): Int =
        synchronized(lock) {
            val peer = peerOf(recipient)
            val expire = expireSecs ?: timers[peer] ?: 0
            expireOut?.set(0, expire)
            val code = when {
                keys == null -> NOT_CONNECTED
                peer in blocked -> PEER_BLOCKED
                peer !in pins -> INVALID_RECIPIENT
                messageId.unhex()?.size != 16 -> INVALID_PARAMETER
                else -> 0
            }
            if (code == 0) post(peer, body.put("mid", messageId.lowercase()).put("exp", expire).put("ts", now()), messageId.lowercase())
            code
        }

    private fun msg(kind: Int, data: ByteArray) = JSONObject().put("t", "msg").put("kind", kind).put("hex", data.hex())

    private fun file(name: String, mime: String, data: ByteArray) =
        JSONObject().put("t", "file").put("name", name).put("mime", mime).put("hex", data.hex())

    /** These four never give null: a refused send keeps its id and is reported as a status. */
    /** The new message's id, or null with the reason in lastErrorCode, as sendFile does. */
    private fun sentWithId(recipient: String, body: JSONObject, expireOut: IntArray): String? {
        val id = StandInCrypto.newId()
        val code = deliver(recipient, id, body, null, expireOut)
        return if (code == 0) id else null.also { fail(code) }
    }

    fun sendMessageWithId(recipient: String, text: String, expireOut: IntArray): String? =
        sentWithId(recipient, msg(1, text.toByteArray()), expireOut)

    fun sendMessageUsingId(recipient: String, text: String, messageId: String, expireOut: IntArray): Int =
        deliver(recipient, messageId, msg(1, text.toByteArray()), null, expireOut)

    fun retryMessageUsingId(recipient: String, text: String, expireSecs: Int, messageId: String): Int =
        deliver(recipient, messageId, msg(1, text.toByteArray()), expireSecs, null)

    fun resendMessageUsingId(recipient: String, text: String, expireSecs: Int, messageId: String): Int =
        retryMessageUsingId(recipient, text, expireSecs, messageId)

    fun sendBinaryWithId(recipient: String, data: ByteArray, expireOut: IntArray): String? =
        sentWithId(recipient, msg(2, data), expireOut)

    fun retryBinaryUsingId(recipient: String, data: ByteArray, expireSecs: Int, messageId: String): Int =
        deliver(recipient, messageId, msg(2, data), expireSecs, null)

    fun resendBinaryUsingId(recipient: String, data: ByteArray, expireSecs: Int, messageId: String): Int =
        retryBinaryUsingId(recipient, data, expireSecs, messageId)

    fun sendFile(recipient: String, name: String, mime: String, data: ByteArray, expireOut: IntArray): String? {
        val id = StandInCrypto.newId()
        val code = fileCheck(name, data).takeIf { it != 0 } ?: deliver(recipient, id, file(name, mime, data), null, expireOut)
        return if (code == 0) id else null.also { fail(code) }
    }

    fun retryFileUsingId(
        recipient: String, name: String, mime: String, data: ByteArray, expireSecs: Int, messageId: String,
    ): Int = fileCheck(name, data).takeIf { it != 0 } ?: deliver(recipient, messageId, file(name, mime, data), expireSecs, null)

    fun resendFileUsingId(
        recipient: String, name: String, mime: String, data: ByteArray, expireSecs: Int, messageId: String,
    ): Int = retryFileUsingId(recipient, name, mime, data, expireSecs, messageId)

    /** Delivered once per sender and id, only from a pinned, unblocked sender; receipted each time. */
    private fun onMessage(from: String, b: JSONObject, isFile: Boolean) {
        if (from in blocked || from !in pins) return
        val mid = b.getString("mid")
        if (seen.add("$from/$mid")) {
            val common = JSONObject().put("message_id", mid).put("expire_secs", b.optInt("exp"))
                .put("timestamp_ms", b.optLong("ts"))
            val hex = b.optString("hex")
            when {
                !isFile -> emit(MESSAGE, common.put("sender", from).put("content_hex", hex).put("kind", b.optInt("kind", 1)))
                fileCheck(b.optString("name"), hex.unhex() ?: ByteArray(0)) != 0 ->
                    emit(FILE_BLOCKED, common.put("sender", from).put("name", b.optString("name")))
                else -> emit(FILE, common.put("sender", from).put("name", b.optString("name"))
                    .put("mime", b.optString("mime")).put("content_hex", hex))
            }
        }
        post(from, JSONObject().put("t", "receipt").put("mid", mid).put("kind", 1))
    }

    fun sendReadReceipt(sender: String, messageId: String): Int = synchronized(lock) {
        if (peerOf(sender) !in pins) return INVALID_RECIPIENT
        post(peerOf(sender), JSONObject().put("t", "receipt").put("mid", messageId.lowercase()).put("kind", 2))
        0
    }

    fun markMessageSeen(sender: String, messageId: String): Int = synchronized(lock) {
        seen.add("${peerOf(sender)}/${messageId.lowercase()}")
        0
    }

    fun forgetMessage(messageId: String): Int = synchronized(lock) {
        seen.removeAll { it.endsWith("/" + messageId.lowercase()) }
        0
    }

    /** 0, FILE_BLOCKED for installers and executables, FILE_TOO_LARGE past one file message. */
    fun fileCheck(name: String, data: ByteArray): Int = when {
        name.substringAfterLast('.', "").lowercase() in BLOCKED_TYPES -> FILE_BLOCKED_CODE
        data.size > MAX_FILE -> FILE_TOO_LARGE
        else -> 0
    }

    /** Kind 1, a photo: JPEG, PNG or HEIF; kind 2: an MP4 (ftyp) container such as a voice note. */
    fun mediaCheck(kind: Int, data: ByteArray): Int {
        fun starts(vararg b: Int) = data.size >= b.size && b.indices.all { data[it] == b[it].toByte() }
        val brand = if (data.size >= 12 && String(data, 4, 4, Charsets.ISO_8859_1) == "ftyp") String(data, 8, 4, Charsets.ISO_8859_1) else null
        val ok = when (kind) {
            1 -> starts(0xff, 0xd8, 0xff) || starts(0x89, 0x50, 0x4e, 0x47) || brand in setOf("heic", "heix", "mif1", "msf1")
            else -> brand != null
        }
        return if (ok && data.size <= MAX_FILE) 0 else FILE_BLOCKED_CODE
    }

    fun sanitiseFileName(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        val clean = base.map { if (it < ' ' || it in "<>:\"|?*") '_' else it }.joinToString("").trim().trimStart('.')
        return clean.take(128).ifEmpty { "file" }
    }

    // --- disappearing timers ------------------------------------------------------------------

    /** Intros are sent at once here, so none is ever dropped by a timer. */
    fun setDisappearingTimerEx(
        peer: String, secs: Int, currentOut: IntArray, appliedOut: IntArray, introDroppedOut: Array<String?>,
    ): Int = synchronized(lock) {
        val p = peerOf(peer)
        if (keys == null) return NOT_CONNECTED
        if (p !in pins) return PEER_NOT_ACCEPTED
        val changed = (timers[p] ?: 0) != secs
        timers[p] = secs
        currentOut[0] = secs
        appliedOut[0] = if (changed) 1 else 0
        if (changed) {
            val at = now()
            post(p, JSONObject().put("t", "timer").put("secs", secs).put("at", at))
            persist(p)
            emit(TIMER_CHANGED, JSONObject().put("peer", p).put("secs", secs).put("changed_at_ms", at).put("by_me", true))
        }
        0
    }

    fun disappearingTimer(peer: String): Long = synchronized(lock) { timers[peerOf(peer)]?.toLong() ?: -1 }

    private fun onTimer(from: String, b: JSONObject) {
        if (from !in pins) return
        timers[from] = b.optInt("secs")
        persist(from)
        emit(TIMER_CHANGED, JSONObject().put("peer", from).put("secs", b.optInt("secs"))
            .put("changed_at_ms", b.optLong("at")).put("by_me", false))
    }

    // --- own rotation ---------------------------------------------------------------------------

    /** A new seed and the link from the old identity to it, signed by the old identity. */
    fun prepareRotation(): String? = synchronized(lock) {
        val k = keys ?: return null.also { fail(NOT_CONNECTED) }
        val next = Keys(StandInCrypto.randomBytes(64))
        val version = (config?.identityVersion ?: 0) + 1
        val link = JSONObject().put("old", k.identity.hex()).put("new", next.identity.hex())
            .put("agreement", next.agreement.hex()).put("kem", next.kem.hex()).put("version", version).toString()
        val links = JSONObject().put("link", link).put("sig", k.sign(link.toByteArray()).hex()).toString().toByteArray().hex()
        rotation = next
        JSONObject().put("new_version", version).put("links", links).put("new_identity", next.identity.hex())
            .put("new_agreement", next.agreement.hex()).toString()
    }

    fun takeRotationSeed(out: ByteArray): Int = synchronized(lock) {
        val next = rotation ?: return 0
        if (out.size != 64) return 0
        next.seed.copyInto(out)
        1
    }

    fun announceRotation(linksHex: String): Int = synchronized(lock) {
        if (keys == null) return NOT_CONNECTED
        if (rotationLink(linksHex) == null) return INVALID_PARAMETER
        pins.keys.filter { it !in blocked }.forEach { post(it, JSONObject().put("t", "rotated").put("links", linksHex)) }
        0
    }

    /** The signed link inside [linksHex], or null when it does not read. */
    private fun rotationLink(linksHex: String): Pair<JSONObject, ByteArray?>? = try {
        val outer = JSONObject(String(linksHex.unhex() ?: return null))
        val link = outer.getString("link")
        JSONObject(link) to (if (StandInCrypto.verify(JSONObject(link).getString("old").unhex(), link.toByteArray(), outer.getString("sig").unhex())) link.toByteArray() else null)
    } catch (e: JSONException) {
        null
    }

    private fun onRotated(b: JSONObject) {
        val (link, signed) = rotationLink(b.optString("links")) ?: return
        val old = link.getString("old")
        val new = link.getString("new")
        if (old !in pins || signed == null || !seen.add("rotated/$old/$new")) return
        // The old session ends with the old keys; the link, signed by the old identity, vouches
        // for the new ones, and a knock opens a fresh circuit to them, which waits at the relay
        // until the rotator connects under them (its core has dropped its sessions).
        if (sessions.remove(old)) persist(old)
        pins.getOrPut(new) { Pin(link.getString("agreement"), link.getString("kem")) }
        post(new, knock(keys!!))
        emit(PEER_ROTATED, JSONObject().put("old", old).put("new", new)
            .put("agreement", link.getString("agreement")).put("kem", link.getString("kem"))
            .put("version", link.getInt("version")))
    }

    // --- sealed state ---------------------------------------------------------------------------

    fun setStateStore(key: ByteArray): Int = synchronized(lock) {
        if (key.size != 32) return INVALID_PARAMETER
        stateKey = key.copyOf()
        0
    }

    fun clearState(): Int = synchronized(lock) {
        sessions.clear()
        timers.clear()
        seen.clear()
        0
    }

    private fun recordKey(peer: String) = (peer.unhex() ?: peer.toByteArray()).copyOf(16).hex()

    /** Holds [lock]: writes [peer]'s record through the handler, or deletes it when empty. */
    private fun persist(peer: String) {
        val key = stateKey ?: return
        val rk = recordKey(peer)
        val record = JSONObject().put("peer", peer).put("session", peer in sessions)
        timers[peer]?.let { record.put("timer", it) }
        val sealed = if (peer in sessions || peer in timers) StandInCrypto.seal(key, rk.toByteArray(), record.toString().toByteArray()) else null
        events.execute {
            val rc = runCatching { handler?.writeStateRecord(rk, sealed) ?: 0 }.getOrDefault(-1)
            if (rc != 0) emit(STATUS, status(STATE_PERSIST_FAILED, peer, "", rc))
        }
    }

    fun importStateRecord(recordKey: String, sealed: ByteArray): Int = synchronized(lock) {
        val key = stateKey ?: return -1
        val plain = StandInCrypto.open(key, recordKey.toByteArray(), sealed) ?: return -1
        if (recordKey == "meta") return 0
        try {
            val r = JSONObject(String(plain))
            val peer = r.getString("peer")
            if (r.optBoolean("session")) sessions.add(peer)
            if (r.has("timer")) timers[peer] = r.getInt("timer")
        } catch (e: JSONException) {
            return -1
        }
        0
    }

    /** `[key length][ASCII key]` and the record sealed under [newKey], unless it already was. */
    fun resealStateRecord(ourIk: ByteArray, oldKey: ByteArray, newKey: ByteArray, recordKey: String, sealed: ByteArray): ByteArray? {
        val aad = recordKey.toByteArray(Charsets.US_ASCII)
        if (aad.size > 127) return null
        val head = byteArrayOf(aad.size.toByte()) + aad
        if (StandInCrypto.open(newKey, aad, sealed) != null) return head
        val plain = StandInCrypto.open(oldKey, aad, sealed) ?: return null.also { fail(RESEAL_FAILED) }
        return head + StandInCrypto.seal(newKey, aad, plain)
    }

    // --- calls ----------------------------------------------------------------------------------

    private fun callEvent(c: Call, type: String, fill: JSONObject.() -> Unit = {}) {
        callEvents.add(JSONObject().put("call_id", c.id).put("type", type).apply(fill).toString())
        emit(STATUS, status(CALL_EVENTS, c.peer, "", 0))
    }

    private fun callFrame(c: Call, op: String) = JSONObject().put("t", "call").put("op", op).put("id", c.id)

    fun callPlace(peer: String): String? = place(peer, video = false)

    /** A video call starts with this side's camera on, as the app opens it at once. */
    fun callPlaceVideo(peer: String): String? = place(peer, video = true)

    private fun place(peer: String, video: Boolean): String? = synchronized(lock) {
        val p = peerOf(peer)
        when {
            call != null -> return null.also { fail(CALL_IN_PROGRESS) }
            state != CONNECTED -> return null.also { fail(NOT_CONNECTED) }
            p !in pins || p in blocked -> return null.also { fail(INVALID_RECIPIENT) }
        }
        val c = Call(StandInCrypto.newId(), p, outgoing = true, video = video)
        c.camera = video
        call = c
        callEvent(c, "outgoing") { put("peer", p).put("video", video) }
        pass(p, caps(callFrame(c, "offer")).put("video", video).put("camera", video))
        clock.schedule({ synchronized(lock) { if (call === c && c.connectedAt == 0L) end(c, if (c.ringing) "no_answer" else "unreachable", "end") } }, ringMs, TimeUnit.MILLISECONDS)
        c.id
    }

    fun callAnswer(callId: String): Int = synchronized(lock) {
        val c = call?.takeIf { it.id == callId && !it.outgoing && it.connectedAt == 0L } ?: return NO_SUCH_CALL
        pass(c.peer, caps(callFrame(c, "answer")))
        connected(c)
        0
    }

    fun callDecline(callId: String, busy: Boolean): Int = synchronized(lock) {
        val c = call?.takeIf { it.id == callId && !it.outgoing && it.connectedAt == 0L } ?: return NO_SUCH_CALL
        end(c, if (busy) "busy" else "declined", if (busy) "busy" else "decline")
        0
    }

    fun callEnd(callId: String): Int = synchronized(lock) {
        val c = call?.takeIf { it.id == callId } ?: return NO_SUCH_CALL
        when {
            c.connectedAt != 0L -> end(c, "completed", "end")
            c.outgoing -> end(c, "cancelled", "end")
            // Hanging up a ring that was never answered declines it.
            else -> end(c, "declined", "decline")
        }
        0
    }

    fun callSetMuted(muted: Boolean): Int {
        this.muted = muted
        return 0
    }

    fun callPollEvent(): String? = callEvents.poll()

    private fun connected(c: Call) {
        c.connectedAt = now()
        c.agreed = c.video
        callEvent(c, "connecting") { put("peer", c.peer) }
        callEvent(c, "connected") { put("at_ms", c.connectedAt) }
        // Every connected call says whether video can be had on it.
        videoEvent(c)
    }

    /** Holds [lock]: ends [c] here with [result] and tells the peer with [op]. */
    private fun end(c: Call, result: String, op: String?) {
        if (call !== c) return
        call = null
        pcmIn.clear()
        videoIn.clear()
        op?.let { pass(c.peer, callFrame(c, it)) }
        val secs = if (c.connectedAt == 0L) 0 else ((now() - c.connectedAt) / 1000).toInt()
        callEvent(c, "ended") {
            put("peer", c.peer).put("direction", if (c.outgoing) "out" else "in").put("result", result)
                .put("duration_secs", secs).put("started_at_ms", c.startedAt).put("video", c.video || c.agreed)
        }
    }

    private fun onCall(from: String, b: JSONObject) {
        val id = b.optString("id")
        val c = call?.takeIf { it.id == id && it.peer == from }
        when (b.optString("op")) {
            "offer" -> when {
                from !in pins || from in blocked -> Unit
                call != null -> pass(from, JSONObject().put("t", "call").put("op", "busy").put("id", id))
                else -> Call(id, from, outgoing = false, video = b.optBoolean("video")).let {
                    call = it
                    peerCaps(it, b)
                    it.peerCamera = b.optBoolean("camera")
                    callEvent(it, "incoming") { put("peer", from).put("video", it.video) }
                    pass(from, callFrame(it, "ring"))
                }
            }
            "ring" -> if (c != null && c.outgoing && !c.ringing) {
                c.ringing = true
                callEvent(c, "ringing")
            }
            "answer" -> if (c != null && c.outgoing && c.connectedAt == 0L) {
                peerCaps(c, b)
                connected(c)
            }
            "decline" -> c?.let { end(it, "declined", null) }
            "busy" -> c?.let { end(it, "busy", null) }
            "end" -> c?.let { end(it, if (it.connectedAt != 0L) "completed" else if (it.outgoing) "failed" else "missed", null) }
            "pcm" -> if (c != null && c.connectedAt != 0L) {
                val bytes = Base64.getDecoder().decode(b.optString("pcm"))
                val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                // The queue's size is counted node by node: once a frame, not once a sample, so a
                // backlog doesn't hold up the frames behind it (a hang-up among them).
                var room = MAX_PCM - pcmIn.size
                while (shorts.hasRemaining() && room-- > 0) pcmIn.add(shorts.get())
            }
            "camera" -> c?.let { onPeerCamera(it, b.optBoolean("on")) }
            "video_ok" -> if (c != null && c.camera) {
                c.agreed = true
                videoEvent(c)
            }
            "video_no" -> if (c != null && c.camera) {
                c.camera = false
                callEvent(c, "video_declined")
                videoEvent(c)
            }
            "key" -> c?.keyWanted = true
            "vf" -> if (c != null && c.agreed && c.peerCamera) {
                // A decoder that fell this far behind starts again from a keyframe.
                if (videoIn.size >= MAX_FRAMES) {
                    videoIn.clear()
                    pass(c.peer, callFrame(c, "key"))
                }
                videoIn.add(VideoFrame(Base64.getDecoder().decode(b.optString("data")), b.optBoolean("key"), b.optInt("seq"), b.optInt("rot")))
            }
        }
    }

    /** Passes the samples to the peer as they are: there is no codec here. */
    fun callPushPcm(pcm: ShortArray): Int {
        val c = synchronized(lock) { call?.takeIf { it.connectedAt != 0L } } ?: return 0
        if (muted) return pcm.size
        val buf = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.asShortBuffer().put(pcm)
        pass(c.peer, callFrame(c, "pcm").put("pcm", Base64.getEncoder().encodeToString(buf.array())))
        return pcm.size
    }

    /** The peer's samples as they came, silence where none are waiting; how many came. */
    fun callPullPcm(out: ShortArray): Int {
        var came = 0
        for (i in out.indices) out[i] = pcmIn.poll()?.also { came++ } ?: 0
        return came
    }

    /** The codec mask (1 H.265, 2 H.264), 1080p and software-encoder settings as last configured. */
    @Volatile var receive1080 = false
        private set
    @Volatile private var codecs = 0
    @Volatile private var softwareEncoder = false
    @Volatile private var thermal = 0

    fun callVideoConfigure(codecMask: Int, receive1080: Boolean, softwareEncoder: Boolean): Int {
        codecs = codecMask
        this.receive1080 = receive1080
        this.softwareEncoder = softwareEncoder
        return 0
    }

    /** What this side can take, told in the offer and the answer. */
    private fun caps(frame: JSONObject) = frame.put("codecs", codecs).put("rx1080", receive1080)

    private fun peerCaps(c: Call, b: JSONObject) {
        c.peerCodecs = b.optInt("codecs")
        c.peerRx1080 = b.optBoolean("rx1080")
    }

    /** H.265 where both sides have it, else H.264; a side with no codec (receive-only) takes the other's. */
    private fun codec(c: Call): String? {
        if (c.peerCodecs < 0) return null
        val common = (if (codecs == 0) c.peerCodecs else codecs) and (if (c.peerCodecs == 0) codecs else c.peerCodecs)
        return when {
            common and 1 != 0 -> "h265"
            common and 2 != 0 -> "h264"
            else -> null
        }
    }

    /** Holds [lock]: the call's video as the app's CallEvent.Video reads it. */
    private fun videoEvent(c: Call) = callEvent(c, "video") {
        put("available", if (c.peerCodecs < 0) "unknown" else if (codec(c) == null) "peer" else "yes")
            .put("agreed", c.agreed).put("camera", c.camera).put("peer_camera", c.peerCamera)
            .put("peer_shown", c.agreed && c.peerCamera).put("paused_in", c.peerCamera && !c.agreed)
            .put("paused_out", c.camera && !c.agreed).put("banner", "none").put("request_in", c.requestIn)
        codec(c)?.let { put("codec", it) }
    }

    /** Holds [lock]: the peer turned its camera on or off; on, in a call without video, it asks for video. */
    private fun onPeerCamera(c: Call, on: Boolean) {
        if (c.peerCamera == on) return
        c.peerCamera = on
        c.requestIn = on && !c.agreed && c.connectedAt != 0L
        if (!on) videoIn.clear()
        if (c.requestIn) callEvent(c, "video_request")
        videoEvent(c)
    }

    /** This side's camera on or off, told to the peer; on, in a call without video, asks for video. */
    fun callVideoSetCamera(on: Boolean): Int = synchronized(lock) {
        val c = call ?: return NO_SUCH_CALL
        if (on && c.peerCodecs >= 0 && codec(c) == null) return VIDEO_UNAVAILABLE
        if (c.camera == on) return 0
        c.camera = on
        // Turning the camera on while asked for video is a yes.
        if (on && c.requestIn) return callVideoRespond(true)
        pass(c.peer, callFrame(c, "camera").put("on", on))
        videoEvent(c)
        0
    }

    /** Answers the peer's request for video: yes agrees to it, no turns it down. */
    fun callVideoRespond(accept: Boolean): Int = synchronized(lock) {
        val c = call?.takeIf { it.connectedAt != 0L } ?: return NO_SUCH_CALL
        if (!c.requestIn) return 0
        c.requestIn = false
        if (accept) c.agreed = true else c.peerCamera = false
        pass(c.peer, callFrame(c, if (accept) "video_ok" else "video_no"))
        // The camera this side turned on to say yes goes to the peer too.
        if (c.camera) pass(c.peer, callFrame(c, "camera").put("on", true))
        videoEvent(c)
        0
    }

    /** Passes one encoded unit to the peer as it is, while this side sends video. */
    fun callVideoSend(buf: ByteBuffer, offset: Int, size: Int, keyframe: Boolean, rotation: Int): Int {
        val data = ByteArray(size.coerceAtLeast(0)).also { buf.duplicate().apply { position(offset) }.get(it) }
        synchronized(lock) {
            val c = call?.takeIf { it.connectedAt != 0L } ?: return NO_SUCH_CALL
            if (!c.agreed || !c.camera || data.isEmpty()) return 0
            if (keyframe) c.keyWanted = false
            pass(c.peer, callFrame(c, "vf").put("key", keyframe).put("rot", rotation).put("seq", ++c.sent)
                .put("data", Base64.getEncoder().encodeToString(data)))
        }
        return 0
    }

    /**
     * The next frame from the peer written at the start of [buf], and its [meta]: keyframe flag,
     * sequence number, the sender's rotation in degrees, and how long to hold it in ms (0: frames
     * are shown as they come). Its size, 0 when none is waiting, -1 when it is larger than [buf]
     * (it is dropped and a keyframe asked for).
     */
    fun callVideoTake(buf: ByteBuffer, meta: IntArray): Int {
        val f = videoIn.poll() ?: return 0
        if (f.data.size > buf.capacity() || meta.size < 4) {
            callVideoNeedKeyframe()
            return -1
        }
        buf.duplicate().apply { clear() }.put(f.data)
        meta[0] = if (f.keyframe) 1 else 0
        meta[1] = f.seq
        meta[2] = f.rotation
        meta[3] = 0
        return f.data.size
    }

    /** Asks the peer's encoder for a keyframe; it shows in the peer's encoder hint. */
    fun callVideoNeedKeyframe(): Int = synchronized(lock) {
        val c = call?.takeIf { it.connectedAt != 0L } ?: return NO_SUCH_CALL
        pass(c.peer, callFrame(c, "key"))
        0
    }

    /** The thermal status as PowerManager gives it; from SEVERE on, the hint asks for less. */
    fun callVideoSetThermal(level: Int): Int {
        thermal = level
        return 0
    }

    /**
     * The encoder hint for this side's video: generation (moves when any other value but the
     * keyframe flag changes), width, height, fps, bitrate, keyframe wanted, active (sending now).
     * 1 while there is a call, else 0.
     */
    fun callVideoEncoderHint(out: IntArray): Int = synchronized(lock) {
        val c = call ?: return 0
        if (out.size < 7) return 0
        val size = when {
            thermal >= THERMAL_SEVERE -> intArrayOf(640, 360, 15, 400_000)
            softwareEncoder -> intArrayOf(854, 480, 30, 900_000)
            c.peerRx1080 && thermal < THERMAL_MODERATE -> intArrayOf(1920, 1080, 30, 2_500_000)
            else -> intArrayOf(1280, 720, 30, 1_300_000)
        }
        val hint = size + (if (c.connectedAt != 0L && c.agreed && c.camera) 1 else 0)
        if (!hint.contentEquals(c.hint)) {
            c.hint = hint
            c.hintGeneration++
        }
        out[0] = c.hintGeneration
        for (i in 0..3) out[i + 1] = hint[i]
        out[5] = if (c.keyWanted) 1 else 0
        out[6] = hint[4]
        1
    }

    // --- frames from peers ----------------------------------------------------------------------

    /** Holds [lock]: one frame from [from], relayed. */
    private fun handle(from: String, body: String) {
        val b = try {
            JSONObject(body)
        } catch (e: JSONException) {
            return
        }
        try {
            when (b.optString("t")) {
                "msg" -> onMessage(from, b, isFile = false)
                "file" -> onMessage(from, b, isFile = true)
                "receipt" -> if (from in pins) {
                    emit(MESSAGE_RECEIPT, JSONObject().put("sender", from).put("message_id", b.getString("mid")).put("kind", b.getInt("kind")))
                }
                "knock" -> if (from !in blocked) onKnock(from, b)
                "circuit" -> onCircuit(from, b)
                "timer" -> onTimer(from, b)
                "rotated" -> onRotated(b)
                "call" -> onCall(from, b)
            }
        } catch (e: JSONException) {
            // A malformed frame is dropped.
        }
    }

    private fun status(kind: Int, peer: String, messageId: String, detail: Int) =
        JSONObject().put("kind", kind).put("peer", peer).put("message_id", messageId).put("detail", detail)

    private companion object {
        fun now() = System.currentTimeMillis()

        // ConnectionState codes.
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val RECONNECTING = 3
        const val ERROR_STATE = 4

        // CoreEventKind codes.
        const val MESSAGE = 1
        const val STATE = 2
        const val ERROR = 3
        const val CIRCUIT_ESTABLISHED = 4
        const val MESSAGE_DELIVERED = 5
        const val RECONNECT = 6
        const val PEER_KEY = 7
        const val MESSAGE_REQUEST = 8
        const val MESSAGE_RECEIPT = 9
        const val PEER_ROTATED = 10
        const val STATUS = 11
        const val FILE = 12
        const val TIMER_CHANGED = 13
        const val FILE_BLOCKED = 14

        // StatusKind codes.
        const val STATE_PERSIST_FAILED = 8
        const val CALL_EVENTS = 11

        // CoreError codes.
        const val INVALID_CONFIG = 1
        const val INVALID_RECIPIENT = 4
        const val NOT_CONNECTED = 7
        const val INVALID_PARAMETER = 9
        const val PEER_NOT_ACCEPTED = 12
        const val PEER_BLOCKED = 13
        const val FILE_TOO_LARGE = 28
        const val FILE_BLOCKED_CODE = 30
        const val CALL_IN_PROGRESS = 32
        const val NO_SUCH_CALL = 33
        const val VIDEO_UNAVAILABLE = 34
        const val RESEAL_FAILED = 37

        const val KEM_BYTES = 1184
        /** model/FileLimits.MAX_PLAINTEXT: one file message. */
        const val MAX_FILE = 4_063_231
        val BLOCKED_TYPES = setOf("apk", "apks", "xapk", "aab", "dex", "exe", "msi", "bat", "cmd", "scr")
        const val RETRY_MS = 1_000L
        const val RING_MS = 45_000L
        /** About four seconds of 48 kHz audio waiting to be pulled. */
        const val MAX_PCM = 192_000
        /** About two seconds of video waiting to be taken. */
        const val MAX_FRAMES = 60
        // PowerManager's THERMAL_STATUS_MODERATE and THERMAL_STATUS_SEVERE.
        const val THERMAL_MODERATE = 2
        const val THERMAL_SEVERE = 3
    }
}
