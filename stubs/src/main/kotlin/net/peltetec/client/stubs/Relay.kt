// Stand-in for the pelteTec relay server that the native core reaches at the config's server_url.
// It listens on 127.0.0.1 at the given port, proves its own Ed25519 identity (whose rk:1: pin the
// client checks) by signing the client's nonce, and keeps a mailbox per identity: a frame is
// stored, the sender told it was accepted, and it is forwarded at once or when the recipient
// next connects, until the recipient acknowledges it. Call frames are passed on only to a
// recipient that is online. Left out: TLS (the port speaks plain TCP where a client would dial
// wss://), WebSocket framing (one line of tab-separated fields a frame), proof of the client's
// identity, keeping mailboxes across a restart, and rotating its own key.
//
// Start: `Relay PORT [KEY_FILE]` as main class (the command is in README.md); it prints its invite
// link. Tests: `Relay.start()` on a free port, then `url`, `pin`, `invite`, `close()`, `restart()`.
package net.peltetec.client.stubs

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

class Relay private constructor(private val server: ServerSocket, private val seed: ByteArray) : Closeable {
    private val signing = Ed25519PrivateKeyParameters(seed, 0)
    private val key: ByteArray = signing.generatePublicKey().encoded

    val port: Int get() = server.localPort

    /** What a client puts in its config's server_url. */
    val url: String get() = "wss://localhost:$port"

    val pin: String = RelayLinks.pin(key)

    /** The `peltetec:` link that core.parseRelayInvite reads. */
    val invite: String get() = RelayLinks.invite(url, pin)!!

    private class Mail(val seq: Long, val from: String, val body: String)

    private class Conn(val socket: Socket) {
        private val out = socket.getOutputStream().bufferedWriter()

        fun send(vararg fields: String) = synchronized(this) {
            try {
                out.write(fields.joinToString("\t"))
                out.write("\n")
                out.flush()
            } catch (e: IOException) {
                // The reading side notices the closed socket.
            }
        }
    }

    private val lock = Any()
    private val mailboxes = HashMap<String, ArrayDeque<Mail>>()
    private val online = HashMap<String, Conn>()
    private var nextSeq = 1L

    private fun acceptLoop() {
        while (!server.isClosed) {
            val s = try {
                server.accept()
            } catch (e: IOException) {
                return
            }
            thread(isDaemon = true, name = "relay-conn") { serve(s) }
        }
    }

    private fun serve(socket: Socket) {
        val conn = Conn(socket)
        var id: String? = null
        try {
            val input = socket.getInputStream().bufferedReader()
            while (true) {
                val f = (input.readLine() ?: break).split('\t', limit = 4)
                when (f[0]) {
                    "hello" -> {
                        if (f.size < 4 || id != null) break
                        val proof = StandInCrypto.sign(signing, challenge(f[3], f[2]))
                        conn.send("welcome", PROTOCOL, key.hex(), KEY_VERSION.toString(), proof.hex())
                        if (f[1] != PROTOCOL) break
                        id = f[2]
                        synchronized(lock) {
                            // A second connection of one identity replaces the first.
                            online.put(f[2], conn)?.let { runCatching { it.socket.close() } }
                            mailboxes[f[2]]?.forEach { conn.send("mail", it.seq.toString(), it.from, it.body) }
                        }
                    }
                    "send" -> synchronized(lock) {
                        val from = id ?: return
                        val mail = Mail(nextSeq++, from, f[3])
                        mailboxes.getOrPut(f[1]) { ArrayDeque() }.addLast(mail)
                        conn.send("accepted", f[2])
                        online[f[1]]?.send("mail", mail.seq.toString(), from, mail.body)
                    }
                    "ack" -> synchronized(lock) {
                        val seq = f[1].toLongOrNull()
                        id?.let { mailboxes[it]?.removeAll { m -> m.seq == seq } }
                    }
                    "pass" -> synchronized(lock) {
                        val from = id ?: return
                        online[f[1]]?.send("pass", from, f[2])
                    }
                }
            }
        } catch (e: IOException) {
            // A dropped client; its mail stays in its mailbox.
        } finally {
            synchronized(lock) { id?.let { online.remove(it, conn) } }
            runCatching { socket.close() }
        }
    }

    /** This relay up again on its port under its identity, as after a restart: close it first. */
    fun restart(): Relay = start(port, seed)

    override fun close() {
        runCatching { server.close() }
        synchronized(lock) {
            online.values.forEach { runCatching { it.socket.close() } }
            online.clear()
        }
    }

    companion object {
        /** Both ends of the stand-ins' wire; a client refuses a relay that speaks another. */
        internal const val PROTOCOL = "1"
        private const val KEY_VERSION = 1L

        /** What the relay signs to prove its identity to the client [id] that sent [nonce]. */
        internal fun challenge(nonce: String, id: String) = "peltetec-relay/1\n$nonce\n$id".toByteArray()

        /** Starts a relay on 127.0.0.1:[port] (0 = a free port) under the 32-byte [seed]. */
        fun start(port: Int = 0, seed: ByteArray = StandInCrypto.randomBytes(32), daemon: Boolean = true): Relay {
            // Reusing the address lets a restart take its port while the old connections close.
            val socket = ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50)
            }
            val relay = Relay(socket, seed)
            thread(isDaemon = daemon, name = "relay-accept") { relay.acceptLoop() }
            return relay
        }

        /** `Relay PORT [KEY_FILE]`: KEY_FILE keeps the relay's identity across restarts. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull()
            if (port == null) {
                System.err.println("usage: Relay PORT [KEY_FILE]")
                exitProcess(2)
            }
            val seed = args.getOrNull(1)?.let { path ->
                val f = File(path)
                if (f.isFile) f.readBytes().copyOf(32)
                else StandInCrypto.randomBytes(32).also { f.writeBytes(it) }
            } ?: StandInCrypto.randomBytes(32)
            val relay = start(port, seed, daemon = false)
            println("pelteTec relay stand-in on 127.0.0.1:${relay.port}, server address ${relay.url}")
            println("identity ${relay.pin}")
            println(relay.invite)
        }
    }
}
