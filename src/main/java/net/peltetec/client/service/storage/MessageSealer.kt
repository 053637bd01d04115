package net.peltetec.client.service.storage

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import net.peltetec.client.util.toHex

/**
 * Seals individual message bodies under keys derived from the device-local DEK.
 *
 * Key derivation:
 *   `convKey = HKDF-SHA256(ikm = Dek, salt = contactId, info = "peltetec-conv-key-v1", 32)`
 *   `msgKey  = HKDF-SHA256(ikm = convKey, salt = messageId, info = "peltetec-msg-key-v1", 32)`
 *
 * Stored blob: `nonce(12) || AES-256-GCM ciphertext+tag`, with `messageId.toByteArray(UTF_8)` as the
 * AEAD associated data and `msgKey` as the key. The 12-byte nonce is drawn from SecureRandom
 * for every message.
 *
 * If the DEK can't be read, [seal], [open] and [remoteIdTag] return null. An all-zero DEK
 * is rejected with [DatabaseKeyUnusable].
 */
class MessageSealer(
    private val swk: () -> ByteArray? = { null },
    private val legacyStateKey: () -> Boolean = { true },
    private val dek: () -> ByteArray?,
) {
    private val random = SecureRandom()

    /**
     * The core-state key, `HKDF-SHA256(stateKey, salt = "peltetec/core-state/v1", info = "", 32)`.
     * The state key is [swk] when it is present; otherwise the DEK is used, but only if
     * [legacyStateKey] allows it, else [StateKeyUnavailable] is thrown. Null if the DEK
     * fallback is allowed but the DEK is unreadable.
     */
    fun coreStateKey(): ByteArray? {
        val stateKey = swk()
        if (stateKey != null) {
            try {
                if (stateKey.all { byte -> byte == 0.toByte() }) throw DatabaseKeyUnusable()
                return Hkdf.sha256(stateKey, STATE_KEY_SALT, EMPTY, 32)
            } finally {
                // The swk array is wiped whether derivation succeeds or DatabaseKeyUnusable is
                // thrown.
                stateKey.fill(0)
            }
        }
        if (!legacyStateKey()) throw StateKeyUnavailable()
        return withDek { d ->
            Hkdf.sha256(d, STATE_KEY_SALT, EMPTY, 32)
        }
    }

    private fun <T> withDek(block: (ByteArray) -> T): T? {
        val d = dek() ?: return null
        try {
            if (d.all { byte -> byte == 0.toByte() }) throw DatabaseKeyUnusable()
            return block(d)
        } finally {
            // The array returned by dek() is wiped after every use, including when block throws,
            // so dek must return an array the caller no longer needs.
            d.fill(0)
        }
    }

    /**
     * True iff the device-local Dek is currently readable and usable, i.e. message
     * bodies can be sealed/opened now.
     */
    fun isAvailable(): Boolean = try {
        // An unreadable DEK (null) and an all-zero DEK (exception) both report false.
        withDek { true } ?: false
    } catch (_: DatabaseKeyUnusable) {
        false
    }

    /**
     * Two-step HKDF-SHA256: first the per-conversation key from the Dek and the UTF-8
     * contactId, then the per-message key from that and the UTF-8 messageId. The
     * intermediate conversation key is zeroized before returning.
     */
    private fun messageKey(d: ByteArray, contactId: String, messageId: String): ByteArray {
        val convKey = Hkdf.sha256(
            d,
            contactId.toByteArray(Charsets.UTF_8),
            "peltetec-conv-key-v1".toByteArray(Charsets.UTF_8),
            32,
        )
        try {
            return Hkdf.sha256(
                convKey,
                messageId.toByteArray(Charsets.UTF_8),
                "peltetec-msg-key-v1".toByteArray(Charsets.UTF_8),
                32,
            )
        } finally {
            convKey.fill(0)
        }
    }

    /**
     * Wrap [plain] for storage. Returns `nonce(12) || ct+tag`, or null if the Dek isn't
     * readable this session.
     */
    fun seal(contactId: String, messageId: String, plain: ByteArray): ByteArray? = withDek { d ->
        messageKey(d, contactId, messageId).let { convKey ->
            try {
                // A fresh random nonce on every call means resealing the same messageId never
                // reuses a nonce blindly under the same key.
                val nonce = ByteArray(12).also(random::nextBytes)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(convKey, "AES"),
                    GCMParameterSpec(128, nonce),
                )
                // The messageId is also the AEAD associated data, so a blob opened under a
                // different messageId fails authentication even before the key mismatch is
                // considered.
                cipher.updateAAD(messageId.toByteArray(Charsets.UTF_8))
                // The result is 12 + plain.size + 16 bytes long. For example, a 100-byte body
                // seals to 128 bytes.
                nonce + cipher.doFinal(plain)
            } finally {
                convKey.fill(0)
            }
        }
    }

    /**
     * Inverse of [seal]. Returns the plaintext, or null if the Dek is unreadable, the input
     * is shorter than nonce plus tag, or decryption/authentication fails.
     */
    fun open(contactId: String, messageId: String, sealed: ByteArray): ByteArray? = withDek { d ->
        if (sealed.size < 12 + 16) {
            // Fewer than 28 bytes cannot hold a 12-byte nonce and a 128-bit tag, so we return
            // without deriving a key.
            null
        } else {
            messageKey(d, contactId, messageId).let { convKey ->
                try {
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        SecretKeySpec(convKey, "AES"),
                        GCMParameterSpec(128, sealed, 0, 12),
                    )
                    // This must match the associated data used in seal byte for byte. Any other
                    // messageId makes doFinal fail the tag check, and open returns null.
                    cipher.updateAAD(messageId.toByteArray(Charsets.UTF_8))
                    // The input starts at offset 12 and runs to the end, so it covers the
                    // ciphertext plus the 16-byte tag. GCM checks the tag before it returns any
                    // plaintext.
                    cipher.doFinal(sealed, 12, sealed.size - 12)
                } catch (_: GeneralSecurityException) {
                    // A tag mismatch or corrupted blob becomes null instead of an exception.
                    null
                } finally {
                    convKey.fill(0)
                }
            }
        }
    }

    /**
     * Hex of `HMAC-SHA256(hmacKey, lowercase(remoteId))`, where the HMAC key is HKDF-SHA256
     * over the Dek with an empty salt and `info = "peltetec-remote-id-tag-v1"`. Null if the
     * Dek isn't readable.
     */
    fun remoteIdTag(remoteId: String): String? = withDek { d ->
        val hmacKey = Hkdf.sha256(
            d,
            EMPTY,
            "peltetec-remote-id-tag-v1".toByteArray(Charsets.UTF_8),
            32,
        )
        try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(hmacKey, "HmacSHA256"))
            // Lowercasing makes "Alice" and "alice" produce the same tag. The output is 64 hex
            // characters.
            mac.doFinal(remoteId.lowercase().toByteArray(Charsets.UTF_8)).toHex()
        } finally {
            hmacKey.fill(0)
        }
    }

    companion object {
        // Fixed, non-secret HKDF inputs. Changing them derives different keys and
        // makes previously derived keys unreachable.
        private val EMPTY = ByteArray(0)
        private val STATE_KEY_SALT = "peltetec/core-state/v1".toByteArray(Charsets.UTF_8)
    }
}
