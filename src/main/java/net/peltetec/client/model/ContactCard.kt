package net.peltetec.client.model

import net.peltetec.client.service.DevicePin
import net.peltetec.client.util.hexToBytes
import net.peltetec.client.util.toHex
import org.json.JSONException
import org.json.JSONObject
import java.text.BreakIterator
import java.util.Base64

/**
 * Parsing, validating and writing contact cards.
 *
 * A card arrives from outside the app, and every field is treated as untrusted.
 *
 * - Parsing is two-layered. Strict JSON handles the normal case; when that fails, a
 *   constrained scanner pulls out only the expected fields. The scanner is **not** a
 *   general JSON parser: it looks for the exact sequences `"key":"value"` and demands
 *   that each value contains only the characters allowed for that field.
 * - A card is valid only if its version is current, its name survives
 *   `sanitizedName`, both keys are exactly 64 hex characters, its KEM key and bundle
 *   signature decode, and the supplied verifiers accept the bundle and any device pin.
 * - The name is sanitized at import, so the stored display text is already cleaned.
 * - An identity key that is already known is refused as a duplicate, and an agreement
 *   key may belong to only one identity.
 */
object ContactCard {
    /** Most grapheme clusters kept in a display name. */
    const val MAX_NAME_LENGTH = 64

    /** Ceiling on the quoted, UTF-8 encoded name written into a card. */
    const val MAX_CARD_NAME_BYTES = 184
    /**
     * This allows four scalars per cluster on average, 256 in all.
     */
    private const val MAX_NAME_SCALARS = MAX_NAME_LENGTH * 4
    private const val MAX_SCALARS_PER_CHARACTER = 8

    /** Current contact-card format version. */
    const val CARD_VERSION = 3

    /** Raw ML-KEM-768 encapsulation-key length in bytes. */
    const val KEM_KEY_LENGTH = 1184

    /**
     * Validate a parsed card against current local state.
     *
     * @param name an explicitly edited display name, if the caller has one.
     * @param existingIdentityKeys identity keys already known locally.
     * @param existingAgreementKeys agreement key -> owning identity key.
     * @param verifyBundle verifies the signed public bundle.
     * @param verifyDevice verifies the device pin, when present.
     */
    fun validate(
        raw: Raw,
        name: String?,
        existingIdentityKeys: Collection<String>,
        existingAgreementKeys: Map<String, String>,
        verifyBundle: (
            identityKey: String,
            agreementKey: String,
            kemHex: String,
            signatureHex: String
        ) -> Boolean,
        verifyDevice: (
            identityKey: String,
            deviceKey: String,
            hardwareBacked: Boolean,
            signatureHex: String
        ) -> Boolean
    ): CardCheck {
        // Only the current card format is accepted.
        if (raw.formatVersion < CARD_VERSION) return CardCheck.Refused(Problem.OUTDATED_CODE)
        // Anything above the current version is newer. Version 0 means missing or unreadable.
        if (raw.formatVersion != CARD_VERSION) return CardCheck.Refused(Problem.NEWER_CODE)

        // An explicit edit replaces the card's name. Absent an edit, the card's name
        // still passes through the same sanitizer before being shown.
        val cleanName = sanitizedName(name ?: raw.name)
        if (cleanName.isEmpty()) return CardCheck.Refused(Problem.MISSING_NAME)

        val ik = normalizedKey(raw.identityKey) ?: return CardCheck.Refused(Problem.BAD_IDENTITY_KEY)
        val ak = normalizedKey(raw.agreementKey) ?: return CardCheck.Refused(Problem.BAD_AGREEMENT_KEY)
        // A missing KEM key or bundle signature is refused the same way as a malformed one.
        val kem = raw.kem?.let(::kemKeyHex) ?: return CardCheck.Refused(Problem.DAMAGED_CODE)
        val bundleSignature =
            raw.bundleSignature?.let(::signatureHex) ?: return CardCheck.Refused(Problem.DAMAGED_CODE)

        // The signed bundle must verify before anything else on the card is trusted.
        if (!verifyBundle(ik, ak, kem, bundleSignature)) {
            return CardCheck.Refused(Problem.DAMAGED_CODE)
        }

        // Pin hex is lowercased before verification, matching the lowercased keys.
        val device = raw.deviceKey?.let { pin ->
            DevicePin(
                pin.dk.lowercase(),
                pin.hardware,
                pin.dks.lowercase()
            )
        }
        // A pin that parse reduced to empty strings is refused here.
        if (device != null && (
                device.dk.isEmpty() ||
                    device.dks.isEmpty() ||
                    !verifyDevice(ik, device.dk, device.hardware, device.dks)
                )) {
            return CardCheck.Refused(Problem.DAMAGED_CODE)
        }

        // Stored keys are compared case-insensitively. ik is already lowercase.
        if (existingIdentityKeys.any { it.lowercase() == ik }) {
            return CardCheck.Refused(Problem.DUPLICATE)
        }
        // An agreement key may belong to only one identity.
        val agreementOwner = existingAgreementKeys[ak]
        // The agreement key may already be recorded for this same identity.
        if (agreementOwner != null && agreementOwner != ik) {
            return CardCheck.Refused(Problem.AGREEMENT_KEY_IN_USE)
        }

        // Keeps keyVersion non-negative. payload writes kv only when it is above 0.
        val keyVersion = raw.keyVersion.coerceAtLeast(0)
        return CardCheck.Ok(Validated(cleanName, ik, ak, keyVersion, device, kem, bundleSignature))
    }

    /**
     * Lowercase only. Callers that accept uppercase lowercase first, but isMessageIdHex does not,
     * so an uppercase id is rejected.
     */
    private fun isHex(s: String) =
        s.all { it in '0'..'9' || it in 'a'..'f' }

    fun normalizedKey(raw: String): String? {
        val s = raw.lowercase()
        return if (s.length == 64 && isHex(s)) s else null
    }

    fun normalizedKemHex(raw: String?): String? {
        val s = raw?.lowercase() ?: return null
        return s.takeIf { it.length == KEM_KEY_LENGTH * 2 && isHex(it) }
    }

    /** True for a 32-character lowercase hex message id. */
    fun isMessageIdHex(s: String): Boolean = s.length == 32 && isHex(s)

    /** Standard Base64 whose length is a non-zero multiple of four, or null when it
     * does not decode. */
    private fun strictBase64(s: String): ByteArray? {
        // The length check refuses unpadded input, and Java's decoder throws
        // IllegalArgumentException on characters outside the alphabet.
        if (s.isEmpty() || s.length % 4 != 0) return null
        return try {
            Base64.getDecoder().decode(s)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** Strict KEM-key check: standard Base64 of exactly the raw ML-KEM-768
     * encapsulation-key length, returned as lowercase hex. */
    fun kemKeyHex(base64: String): String? {
        // 1184 bytes is 1580 Base64 characters and 2368 hex characters.
        val bytes = strictBase64(base64)?.takeIf { it.size == KEM_KEY_LENGTH } ?: return null
        return bytes.toHex()
    }

    /** Hex KEM key of exactly the raw encapsulation-key length, as standard Base64. */
    fun kemKeyBase64(hex: String): String? =
        normalizedKemHex(hex)?.hexToBytes()?.let { Base64.getEncoder().encodeToString(it) }

    /** Strict signature check: standard Base64 of exactly 64 raw bytes, returned as
     * lowercase hex. */
    fun signatureHex(base64: String): String? {
        // 64 bytes is 88 Base64 characters and 128 hex characters.
        val bytes = strictBase64(base64)?.takeIf { it.size == 64 } ?: return null
        return bytes.toHex()
    }

    /** Hex signature of exactly 64 raw bytes, as standard Base64. */
    fun signatureBase64(hex: String): String? {
        val bytes = hex.lowercase().takeIf { it.length == 128 && isHex(it) }
            ?.hexToBytes() ?: return null
        return Base64.getEncoder().encodeToString(bytes)
    }

    /** Keys longer than 16 characters are shown as head…tail. */
    fun preview(key: String): String =
        if (key.length > 16) "${key.take(8)}…${key.takeLast(8)}" else key

    fun sanitizedName(raw: String): String {
        // Keeps at most MAX_NAME_LENGTH grapheme clusters, MAX_SCALARS_PER_CHARACTER
        // scalars per cluster and MAX_NAME_SCALARS scalars overall, and drops line and
        // paragraph separators.
        val cleaned = UntrustedText.stripped(raw).filter { it != '\n' }.trim()
        val graphemes = BreakIterator.getCharacterInstance()
        graphemes.setText(cleaned)

        val result = StringBuilder()
        var total = 0
        var start = graphemes.first()
        var graphemeEnd = graphemes.next()
        var graphemeCount = 0

        // A cluster counts toward the limit even when all its scalars are dropped, so the limit
        // applies to input clusters, not kept ones.
        while (graphemeEnd != BreakIterator.DONE && graphemeCount < MAX_NAME_LENGTH) {
            var clusterTotal = 0
            cleaned.substring(start, graphemeEnd).codePoints().forEach { value ->
                val type = Character.getType(value)
                if (type == Character.LINE_SEPARATOR.toInt() || type == Character.PARAGRAPH_SEPARATOR.toInt()) {
                    return@forEach
                }
                // return@forEach skips only this scalar, and later scalars are still visited. With
                // the overall cap of 64 × 4 = 256, 64 clusters of 8 scalars keep only 256.
                if (clusterTotal >= MAX_SCALARS_PER_CHARACTER ||
                    total >= MAX_NAME_SCALARS
                ) {
                    return@forEach
                }
                result.appendCodePoint(value)
                clusterTotal++
                total++
            }
            graphemeCount++
            start = graphemeEnd
            graphemeEnd = graphemes.next()
        }
        // Trimmed again because dropped separators can leave whitespace at either end.
        return result.toString().trim()
    }

    /** The sanitized name, shortened by whole grapheme clusters until its quoted
     * UTF-8 JSON form fits MAX_CARD_NAME_BYTES. */
    fun cardName(raw: String): String {
        // Re-sanitizing makes the written name follow the same rules the importer applies.
        var candidate = sanitizedName(raw)
        while (candidate.isNotEmpty()) {
            // quote adds the surrounding quotes and escapes such as a backslash before a quote, so
            // this counts exactly what payload writes.
            val encoded = JSONObject.quote(candidate).toByteArray(Charsets.UTF_8).size
            if (encoded <= MAX_CARD_NAME_BYTES) return candidate

            val breaks = BreakIterator.getCharacterInstance()
            breaks.setText(candidate)
            // preceding(length) is the start of the last grapheme cluster, so each pass drops one
            // whole cluster. It returns DONE (-1) on empty text, hence the clamp. Example: 64
            // four-byte emoji quote to 258 bytes, and trimming stops at 45, which quote to 182.
            val before = breaks.preceding(candidate.length).coerceAtLeast(0)
            candidate = candidate.substring(0, before)
        }
        return ""
    }

    /**
     * The readable card. Names are escaped by the codec. Fields:
     * - "v": card format version, checked at import (see parse),
     * - "n": display name,
     * - "ik": identity key, "ak": agreement key.
     * Optional fields:
     * - "kv": the key's version, written only when above 0,
     * - "dk": device key, "dkh": whether it is hardware-backed, "dks": its signature,
     * - "kem": Base64 KEM key, "bs": Base64 bundle signature.
     */
    fun payload(
        name: String,
        identityKey: String,
        agreementKey: String,
        kem: String?,
        bundleSignature: String?,
        keyVersion: Int = 0,
        deviceKey: DevicePin? = null
    ): String {
        // Omitting kv at 0 matches parse's default of 0, so the key version round-trips.
        val kv = if (keyVersion > 0) ""","kv":$keyVersion""" else ""
        // hardware is written as a bare JSON boolean, which parseJson requires.
        val dk = deviceKey?.let {
            ""","dk":${JSONObject.quote(it.dk)},"dkh":${it.hardware},"dks":${JSONObject.quote(it.dks)}"""
        }.orEmpty()
        // A KEM key or signature that fails the strict codec is left out.
        val kemPart = kem?.let { hex -> kemKeyBase64(hex)?.let { ""","kem":"$it"""" } }.orEmpty()
        val bsPart = bundleSignature?.let { hex -> signatureBase64(hex)?.let { ""","bs":"$it"""" } }.orEmpty()
        // The version is always CARD_VERSION. kem and bs need no escaping because Base64 has no
        // characters that JSON must escape.
        return """{"v":$CARD_VERSION,"n":${JSONObject.quote(cardName(name))},"ik":${JSONObject.quote(identityKey)},"ak":${JSONObject.quote(agreementKey)}$kv$dk$kemPart$bsPart}"""
    }

    data class Raw(
        val name: String,
        val identityKey: String,
        val agreementKey: String,
        val keyVersion: Int = 0,
        val deviceKey: DevicePin? = null,
        val formatVersion: Int = 0,
        /** base64 ML-KEM-768 key (v3 cards) */
        val kem: String? = null,
        /** base64 bundle signature */
        val bundleSignature: String? = null
    ) {
        /** Keeps card contents out of logs. */
        override fun toString(): String = "ContactCard.Raw(redacted)"
    }

    data class Validated(
        val name: String,
        val identityKey: String,
        val agreementKey: String,
        val keyVersion: Int,
        val deviceKey: DevicePin?,
        val kem: String,
        val bundleSignature: String
    ) {
        override fun toString(): String = "ContactCard.Validated(redacted)"
    }

    /** User-facing refusals for imported contact cards. */
    enum class Problem(val message: String) {
        MISSING_NAME("Enter a name for this contact."),
        BAD_IDENTITY_KEY("The identity key isn't valid. It should be 64 hexadecimal characters."),
        BAD_AGREEMENT_KEY("The agreement key isn't valid. It should be 64 hexadecimal characters."),
        DUPLICATE("This identity key is already in your contacts."),
        AGREEMENT_KEY_IN_USE("These keys already belong to another contact."),
        DAMAGED_CODE("This code is damaged. Ask them to show it again."),
        OUTDATED_CODE(
            "This code is from an older version of pelteTec. Ask them to update pelteTec and show their code again."
        ),
        NEWER_CODE("This code is from a newer version of pelteTec. Update pelteTec to add them.")
    }

    /**
     * Measured in UTF-8 bytes, so text in a multibyte script reaches the limit with fewer
     * characters.
     */
    const val MAX_CARD_INPUT_BYTES = 8 * 1024
    private const val MAX_NESTING = 256
    private const val MAX_LOOSE_NAME = 512
    private const val MAX_LOOSE_KEY = 128
    private val FORMAT_VERSIONS = 1L..255L
    private val KEY_VERSIONS = 0L..Int.MAX_VALUE.toLong()

    /** Counts every opening brace and bracket in the text, so the result bounds the
     * nesting depth from above without parsing. */
    internal fun nestsWithin(text: String, max: Int): Boolean {
        // Closing braces never lower the count, so 257 sibling objects are refused like 257 nested
        // ones, and braces inside strings count too.
        var depth = 0
        for (character in text) {
            if (character == '{' || character == '[') {
                depth += 1
                if (depth > max) return false
            }
        }
        return true
    }

    fun parse(text: String): Raw? {
        // Line breaks and tabs are dropped before the second attempt.
        if (text.encodeToByteArray().size > MAX_CARD_INPUT_BYTES ||
            !nestsWithin(text, MAX_NESTING)
        ) return null
        // Text that already parses is used untouched, so nothing is stripped from it.
        val exact = parseJson(text)
        if (exact != null) return exact

        // Removing these even inside string values rejoins a key or Base64 value that was wrapped
        // across lines.
        val sanitized = text
            .replace("\r", "")
            .replace("\n", "")
            .replace("\t", "")
        return parseJson(sanitized) ?: parseLoosely(sanitized)
    }

    private fun parseJson(text: String): Raw? = try {
        val json = JSONObject(text.trim())
        val name = json.opt("n") as? String
        val identityKey = json.opt("ik") as? String
        val agreementKey = json.opt("ak") as? String
        if (name == null || identityKey == null || agreementKey == null) {
            null
        } else {
            // A missing, fractional or out-of-range version becomes 0, which validate refuses as
            // outdated.
            val version = json.opt("v").wholeNumber(FORMAT_VERSIONS)?.toInt() ?: 0
            Raw(
                name = name,
                identityKey = identityKey,
                agreementKey = agreementKey,
                keyVersion = json.opt("kv").wholeNumber(KEY_VERSIONS)?.toInt() ?: 0,
                deviceKey = deviceKey(json, version),
                formatVersion = version,
                kem = json.opt("kem") as? String,
                bundleSignature = json.opt("bs") as? String
            )
        }
    } catch (_: JSONException) {
        null
    } catch (_: StackOverflowError) {
        // Deeply nested input can overflow the recursive JSON parser.
        null
    }

    private fun Any?.wholeNumber(range: LongRange): Long? {
        val number = this as? Number ?: return null
        val value = number.toDouble()
        // Integral values written as doubles pass: 3.0 gives 3, while 3.5, 256 and a string such
        // as "3" give null.
        if (value != Math.rint(value) || value !in range.first.toDouble()..range.last.toDouble()) {
            return null
        }
        return value.toLong()
    }

    private fun deviceKey(json: JSONObject, version: Int): DevicePin? {
        if (version < 2) return null
        // Version 2 cards always get a pin, so a v2 card without dk, dks and dkh yields an empty
        // pin. On v3 the pin is optional, but any one of the three fields makes all three
        // required.
        if (version >= 3 && !json.has("dk") && !json.has("dks") && !json.has("dkh")) {
            return null
        }
        val dk = json.opt("dk") as? String
        val dks = json.opt("dks") as? String
        val hardware = json.opt("dkh") as? Boolean
        // A partial or mistyped pin becomes an empty pin rather than null, so validate refuses the
        // card as damaged instead of importing it without a pin.
        return if (dk == null || dks == null || hardware == null) {
            DevicePin("", false, "")
        } else {
            DevicePin(dk, hardware, dks)
        }
    }

    /** Recover fields from a card-looking text without a general parser.
     *
     * The name is searched first, then the identity key after it and the agreement key
     * after that; only values made of the allowed characters are accepted. */
    private fun parseLoosely(text: String): Raw? {
        // The name is any run of non-quote characters, so an escaped quote ends it early and
        // backslash escapes stay as literal text. The name is sanitized later in validate.
        val name = looseField(text, "n", 0, MAX_LOOSE_NAME) { it != '"' } ?: return null
        // Each key is searched only after the end of the previous field, so fields in another
        // order are not recovered. Uppercase hex is allowed here and lowercased by normalizedKey.
        val ik = looseField(text, "ik", name.second, MAX_LOOSE_KEY, ::isHexDigit) ?: return null
        val ak = looseField(text, "ak", ik.second, MAX_LOOSE_KEY, ::isHexDigit) ?: return null
        // A missing or out-of-range version becomes 0, which validate refuses as outdated.
        val version = looseNumber(text, "v")?.takeIf { it.toLong() in FORMAT_VERSIONS } ?: 0
        // The KEM key and bundle signature are searched from the start of the text.
        val kem = looseField(text, "kem", 0, 8 * 1024, ::isBase64Char)
        val bundleSignature = looseField(text, "bs", 0, 8 * 1024, ::isBase64Char)
        return Raw(
            name.first,
            ik.first,
            ak.first,
            keyVersion = 0,
            deviceKey = null,
            formatVersion = version,
            kem = kem?.first,
            bundleSignature = bundleSignature?.first
        )
    }

    private fun skipSpace(text: String, from: Int): Int {
        var i = from
        while (i < text.length && text[i].isWhitespace()) i += 1
        return i
    }

    private fun looseField(
        text: String,
        key: String,
        from: Int,
        max: Int,
        ok: (Char) -> Boolean
    ): Pair<String, Int>? {
        val quoted = "\"$key\""
        var cursor = text.indexOf(quoted, from)
        while (cursor >= 0) {
            val afterKey = cursor + quoted.length
            val colon = skipSpace(text, afterKey)
            if (colon < text.length && text[colon] == ':') {
                val valueQuote = skipSpace(text, colon + 1)
                if (valueQuote < text.length && text[valueQuote] == '"') {
                    val value = valueQuote + 1
                    var end = value
                    // Scanning stops one character past max, so a value of max+1 characters fails
                    // the length check below instead of being cut short.
                    while (end < text.length && end - value <= max &&
                        text[end] != '"' && ok(text[end])
                    ) {
                        end += 1
                    }
                    // Empty values and values not closed by a quote are refused, and the search
                    // moves on to the next occurrence of the key. The returned index is just past
                    // the closing quote.
                    if (end < text.length && text[end] == '"' && end > value && end - value <= max) {
                        return text.substring(value, end) to end + 1
                    }
                }
            }
            cursor = text.indexOf(quoted, cursor + 1)
        }
        return null
    }

    private fun looseNumber(text: String, key: String): Int? {
        val quoted = "\"$key\""
        var cursor = text.indexOf(quoted, 0)
        while (cursor >= 0) {
            val colon = skipSpace(text, cursor + quoted.length)
            if (colon < text.length && text[colon] == ':') {
                val first = skipSpace(text, colon + 1)
                var end = first
                // Up to four digits are read so that a four-digit number is seen and refused
                // rather than read as its first three. Example: "v":3} gives 3, "v":1000 gives
                // null.
                while (end < text.length && end - first < 4 && text[end] in '0'..'9') {
                    end += 1
                }
                val after = skipSpace(text, end)
                if (end - first in 1..3 && after < text.length &&
                    (text[after] == ',' || text[after] == '}')
                ) {
                    // At most three digits, so toInt cannot overflow. Leading zeros are allowed.
                    return text.substring(first, end).toInt()
                }
            }
            cursor = text.indexOf(quoted, cursor + 1)
        }
        return null
    }

    internal fun isBase64Char(c: Char): Boolean =
        c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
            c == '+' || c == '/' || c == '='

    internal fun isHexDigit(c: Char): Boolean =
        c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
}
