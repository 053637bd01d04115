// The keys, signatures, relay links and sealing that the core stand-in (CoreEngine) and the relay
// stand-in (Relay) share, on BouncyCastle's lightweight API so that no JCA provider is involved.
// The native core's own derivations, signed messages, safety-number digits and invite format are
// not known here: these are this stand-in's, so its values agree only with other stand-ins.
package net.peltetec.client.stubs

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.MLKEMParameters
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

private const val HEX = "0123456789abcdef"

internal fun ByteArray.hex(): String {
    val out = CharArray(size * 2)
    for (i in indices) {
        out[2 * i] = HEX[(this[i].toInt() shr 4) and 15]
        out[2 * i + 1] = HEX[this[i].toInt() and 15]
    }
    return String(out)
}

/** Null for odd length or a non-hex character; either case is accepted. */
internal fun String.unhex(): ByteArray? {
    if (length % 2 != 0) return null
    val out = ByteArray(length / 2)
    for (i in out.indices) {
        val hi = Character.digit(this[2 * i], 16)
        val lo = Character.digit(this[2 * i + 1], 16)
        if (hi < 0 || lo < 0) return null
        out[i] = ((hi shl 4) or lo).toByte()
    }
    return out
}

internal object StandInCrypto {
    private val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)

    /** A message or call id: 16 random bytes as 32 lowercase hex. */
    fun newId(): String = randomBytes(16).hex()

    /** [size] bytes (up to 64) for one use of a seed: HMAC-SHA512 keyed by the seed. */
    fun derive(seed: ByteArray, label: String, size: Int = 32): ByteArray {
        val mac = HMac(SHA512Digest())
        mac.init(KeyParameter(seed))
        val l = label.toByteArray()
        mac.update(l, 0, l.size)
        return ByteArray(64).also { mac.doFinal(it, 0) }.copyOf(size)
    }

    fun sign(key: Ed25519PrivateKeyParameters, msg: ByteArray): ByteArray =
        Ed25519Signer().run {
            init(true, key)
            update(msg, 0, msg.size)
            generateSignature()
        }

    fun verify(pub: ByteArray?, msg: ByteArray?, sig: ByteArray?): Boolean =
        pub != null && msg != null && sig != null && pub.size == 32 && sig.size == 64 && runCatching {
            Ed25519Signer().run {
                init(false, Ed25519PublicKeyParameters(pub, 0))
                update(msg, 0, msg.size)
                verifySignature(sig)
            }
        }.getOrDefault(false)

    /** 12-byte nonce followed by AES-256-GCM of [plain] under [aad]. */
    fun seal(key: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        val nonce = randomBytes(12)
        val gcm = GCMBlockCipher.newInstance(AESEngine.newInstance())
        gcm.init(true, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val out = ByteArray(gcm.getOutputSize(plain.size))
        val n = gcm.processBytes(plain, 0, plain.size, out, 0)
        gcm.doFinal(out, n)
        return nonce + out
    }

    /** Null when [sealed] was not sealed under [key] and [aad]. */
    fun open(key: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray? = runCatching {
        val gcm = GCMBlockCipher.newInstance(AESEngine.newInstance())
        gcm.init(false, AEADParameters(KeyParameter(key), 128, sealed.copyOf(12), aad))
        val out = ByteArray(gcm.getOutputSize(sealed.size - 12))
        val n = gcm.processBytes(sealed, 12, sealed.size - 12, out, 0)
        gcm.doFinal(out, n)
        out
    }.getOrNull()

    /**
     * 60 digits from both parties' identity and agreement keys, in an order that does not depend
     * on who asks: twelve groups of five, each from five bytes of one SHA-512.
     */
    fun safetyNumber(ik1: String, ak1: String, ik2: String, ak2: String): String {
        val (a, b) = listOf(ik1 + ak1, ik2 + ak2).sorted()
        val d = SHA512Digest()
        val input = "peltetec-sn/1|$a|$b".toByteArray()
        d.update(input, 0, input.size)
        val h = ByteArray(64).also { d.doFinal(it, 0) }
        return (0 until 12).joinToString("") { g ->
            val v = (0 until 5).fold(0L) { acc, j -> (acc shl 8) or (h[g * 5 + j].toLong() and 0xff) }
            "%05d".format(v % 100_000)
        }
    }
}

/** Everything the 64-byte identity seed gives. */
internal class Keys(seed: ByteArray) {
    val seed: ByteArray = seed.copyOf()
    private val signing = Ed25519PrivateKeyParameters(StandInCrypto.derive(seed, "identity"), 0)
    val identity: ByteArray = signing.generatePublicKey().encoded
    val agreement: ByteArray =
        X25519PrivateKeyParameters(StandInCrypto.derive(seed, "agreement"), 0).generatePublicKey().encoded
    /** The ML-KEM-768 encapsulation key, 1184 bytes. */
    val kem: ByteArray =
        MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, StandInCrypto.derive(seed, "kem", 64)).publicKey
    /** Over the agreement key followed by the KEM key, as verifyCardBundle checks it. */
    val bundleSignature: ByteArray = sign(agreement + kem)

    fun sign(msg: ByteArray): ByteArray = StandInCrypto.sign(signing, msg)
}

/** Relay origins, pins and invite links. */
internal object RelayLinks {
    const val INVITE_PREFIX = "peltetec:relay?"
    private const val BASE32 = "abcdefghijklmnopqrstuvwxyz234567"

    /** `scheme://host:port`, the port always written; https and http read as wss and ws. */
    fun origin(url: String): String? {
        val u = try {
            URI(url.trim())
        } catch (e: URISyntaxException) {
            return null
        }
        val scheme = when (u.scheme?.lowercase()) {
            "wss", "https" -> "wss"
            "ws", "http" -> "ws"
            else -> return null
        }
        val host = u.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val port = if (u.port == -1) (if (scheme == "wss") 443 else 80) else u.port
        return if (port in 1..65535) "$scheme://$host:$port" else null
    }

    /** Host (brackets dropped) and port of a canonical [origin]. */
    fun hostPort(origin: String): Pair<String, Int> {
        val hp = origin.substringAfter("://")
        return hp.substringBeforeLast(':').trim('[', ']') to hp.substringAfterLast(':').toInt()
    }

    /** `rk:1:` and the relay's 32-byte key in unpadded lowercase base32. */
    fun pin(relayKey: ByteArray): String {
        val sb = StringBuilder("rk:1:")
        var buffer = 0
        var bits = 0
        for (b in relayKey) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                sb.append(BASE32[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        if (bits > 0) sb.append(BASE32[(buffer shl (5 - bits)) and 31])
        return sb.toString()
    }

    fun isPin(s: String): Boolean =
        s.startsWith("rk:1:") && s.length == 57 && s.substring(5).all { it in 'a'..'z' || it in '2'..'7' }

    fun invite(url: String, pin: String): String? =
        if (origin(url) == null || !isPin(pin)) null
        else INVITE_PREFIX + "url=" + URLEncoder.encode(url.trim(), Charsets.UTF_8) + "&pin=" + pin

    /** The invite's url and pin; a plain ws:// url only with [allowLoopbackWs] and a loopback host. */
    fun parseInvite(link: String, allowLoopbackWs: Boolean): Pair<String, String>? {
        val t = link.trim()
        if (!t.startsWith(INVITE_PREFIX, ignoreCase = true)) return null
        val params = try {
            t.substring(INVITE_PREFIX.length).split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
        } catch (e: IllegalArgumentException) {
            return null
        }
        val url = params["url"] ?: return null
        val pin = params["pin"]?.takeIf(::isPin) ?: return null
        val o = origin(url) ?: return null
        val loopback = hostPort(o).first in setOf("localhost", "127.0.0.1", "::1")
        return if (o.startsWith("wss://") || (allowLoopbackWs && loopback)) url to pin else null
    }
}
