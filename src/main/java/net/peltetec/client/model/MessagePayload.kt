package net.peltetec.client.model

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * The content of one decrypted message.
 *
 * **Redaction:** payload values are message bodies, images or voice. None of
 * these variants' [toString] may ever print them — derived data-class and class
 * `toString`s print their values. Keep these hand-written and redacted.
 */
sealed interface MessagePayload {
    /** [text] is a message body and must never appear in a debug string. */
    data class Text(val text: String) : MessagePayload {
        override fun toString(): String = "Text(redacted)"
    }

    /** [data] is image bytes and must never appear in a debug string. */
    class Image(val data: ByteArray) : MessagePayload {
        override fun toString(): String = "Image(redacted)"
    }

    /** [data] is voice bytes and must never appear in a debug string. */
    class Voice(val data: ByteArray) : MessagePayload {
        override fun toString(): String = "Voice(redacted)"
    }

    companion object {
        /** Legacy in-band markers. */
        const val LEGACY_IMAGE_PREFIX = "\$\$IMG\$\$:"
        const val LEGACY_VOICE_PREFIX = "\$\$VOICE\$\$:"

        // Magic bytes so a binary body can never be mistaken for UTF-8 text.
        private const val MAGIC_BYTES = 4
        private val IMAGE_MAGIC = "IMG1".toByteArray(Charsets.US_ASCII)
        private val VOICE_MAGIC = "VOCE".toByteArray(Charsets.US_ASCII)
        private val TEXT_MAGIC = "TXT1".toByteArray(Charsets.US_ASCII)

        /** Builds an image body as `IMG1` followed by [data]. */
        fun imageBody(data: ByteArray): ByteArray = withMagic(IMAGE_MAGIC, data)

        /** Builds a voice body as `VOCE` followed by [data]. */
        fun voiceBody(data: ByteArray): ByteArray = withMagic(VOICE_MAGIC, data)

        /** Builds a UTF-8 text body as `TXT1` followed by [text]. */
        fun textBody(text: String): ByteArray = withMagic(TEXT_MAGIC, text.toByteArray(Charsets.UTF_8))

        /**
         * The tag comes first and the data follows. A 4-byte magic plus 10 data bytes gives 14
         * bytes, with the data starting at index 4.
         */
        private fun withMagic(magic: ByteArray, data: ByteArray): ByteArray {
            val out = ByteArray(magic.size + data.size)
            magic.copyInto(out, 0)
            data.copyInto(out, magic.size)
            return out
        }

        /** True when [text] is a legacy in-band image or voice marker. */
        fun hasLegacyPrefix(text: String): Boolean =
            text.startsWith(LEGACY_IMAGE_PREFIX) || text.startsWith(LEGACY_VOICE_PREFIX)

        /**
         * Parses a decrypted [body]: `IMG1` → [Image], `VOCE` → [Voice],
         * `TXT1` + strict UTF-8 → [Text].
         *
         * Returns `null` when [body] is not a recognized tagged record.
         */
        fun fromBinary(body: ByteArray): MessagePayload? = when {
            // A body under four bytes cannot hold a tag. This guard also keeps magicIs from
            // reading past the end of the array.
            body.size < MAGIC_BYTES -> null
            // A body that is only the tag gives an empty Image. copyOfRange drops the four tag
            // bytes, so a 14-byte body gives 10 bytes of data.
            body.magicIs(IMAGE_MAGIC) -> Image(body.copyOfRange(MAGIC_BYTES, body.size))
            body.magicIs(VOICE_MAGIC) -> Voice(body.copyOfRange(MAGIC_BYTES, body.size))
            // The decoder is strict, so malformed or unmappable bytes throw here instead of being
            // replaced with U+FFFD.
            body.magicIs(TEXT_MAGIC) -> try {
                Text(
                    Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(body, MAGIC_BYTES, body.size - MAGIC_BYTES))
                        .toString(),
                )
            } catch (_: CharacterCodingException) {
                // Undecodable text is treated like an unknown tag: the caller gets null and no
                // partial Text.
                null
            }
            else -> null
        }

        /**
         * Only the first MAGIC_BYTES bytes are compared, so the caller must already have checked
         * that size >= MAGIC_BYTES.
         */
        private fun ByteArray.magicIs(magic: ByteArray): Boolean {
            for (i in 0 until MAGIC_BYTES) if (this[i] != magic[i]) return false
            return true
        }
    }
}
