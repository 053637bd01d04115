package net.peltetec.client.service

import net.peltetec.client.core.RelayPinInfo
import net.peltetec.client.model.RelayPinCopy
import net.peltetec.client.service.storage.KeyValueStore

import org.json.JSONObject

/**
 * Stores, per relay origin, a relay verification key (an `rk:1:` pin),
 * together with its version, its source and whether it is rooted in an entry.
 */
class RelayPinStore(
    private val kv: KeyValueStore,
    /** Normalize a relay URL to its canonical origin form, or null. */
    private val origin: (String) -> String?,
) {
    fun originOf(url: String): String? = origin(url.trim())

    /**
     * Strict mode: [settings] only hands out pins that are rooted in an entry.
     */
    var strict: Boolean
        get() = kv.getBoolean(STRICT)
        set(v) = kv.putBoolean(STRICT, v)

    /** The saved pin for [origin], or null when none is saved or the record is unreadable. */
    fun saved(origin: String): SavedRelayPin? {
        val raw = kv.getString(PREFIX + origin) ?: return null
        // Malformed JSON or a missing "pin", "source" or "rootedInEntry" field yields null instead
        // of throwing.
        return runCatching {
            val o = JSONObject(raw)
            SavedRelayPin(
                pin = o.getString("pin"),
                version = if (o.has("version")) o.getLong("version") else null,
                source = o.getString("source"),
                rootedInEntry = o.getBoolean("rootedInEntry"),
            )
        }.getOrNull()
    }

    private fun write(p: SavedRelayPin, origin: String) {
        val o =
            JSONObject().put("pin", p.pin).put("source", p.source)
                .put("rootedInEntry", p.rootedInEntry)
        // Version is written only when known, so the has("version") check in saved() reads it back
        // as null.
        p.version?.let { o.put("version", it) }
        kv.putString(PREFIX + origin, o.toString())
    }

    /**
     * Save the pin reported in [info]. When [RelayPinInfo.from] disagrees
     * with the saved pin, the saved record is disregarded when deciding the
     * new source and whether the pin stays rooted in an entry.
     */
    fun save(info: RelayPinInfo) {
        // An empty origin or malformed pin is dropped silently, and any saved record is left as it
        // was.
        if (info.origin.isEmpty() || !isValidPin(info.pin)) return
        // When info.from names a different pin than the saved one, cur becomes null, so the saved
        // source and entry flag play no part in the result.
        val cur = saved(info.origin)?.takeIf { info.from == null || info.from == it.pin }
        val (source, entry) =
            when {
                // A re-pin keeps the saved source and rooted flag only for the same pin; a new pin
                // restarts as "pinned" and unrooted.
                info.source == "pinned" ->
                    if (cur != null && cur.pin == info.pin) cur.source to cur.rootedInEntry
                    else "pinned" to false
                // A rotation inherits the rooted flag of the accepted prior record, even though
                // the pin itself changed.
                info.source == "rotated" -> "rotated" to (cur?.rootedInEntry ?: false)
                else ->
                    if (cur != null && cur.pin == info.pin && cur.rootedInEntry) cur.source to true
                    else info.source to false
            }
        write(SavedRelayPin(info.pin, info.version, source, entry), info.origin)
    }

    /**
     * Save a user-entered pin, optionally annotated with "(version N)", as
     * rooted in an entry. Returns false on an empty origin or a malformed entry.
     */
    fun enter(pin: String, origin: String): Boolean {
        if (origin.isEmpty()) return false
        val (key, version) = parseEntry(pin) ?: return false
        writeEntry(key, version, "entered", origin)
        return true
    }

    /**
     * Mark the saved pin for [origin] as entered when it equals [expectedPin]
     * and is not yet rooted in an entry.
     */
    fun confirmSaved(origin: String, expectedPin: String): Boolean {
        val s = saved(origin) ?: return false
        if (s.pin != expectedPin || s.rootedInEntry || !isValidPin(s.pin)) return false
        writeEntry(s.pin, s.version, "entered", origin)
        return true
    }

    /**
     * Save an invite's `relay_pin` for [origin] as rooted in an entry.
     * Refused (false) when the origin is empty or the pin is malformed.
     */
    fun enterFromInvite(pin: String, origin: String): Boolean {
        if (origin.isEmpty() || !isValidPin(pin)) return false
        writeEntry(pin, null, "invite", origin)
        return true
    }

    /** Without a [version], the saved version is kept when the pin is unchanged. */
    private fun writeEntry(pin: String, version: Long?, source: String, origin: String) {
        // A new pin without a version gets null; the old version is not carried over to a
        // different key.
        val v = version ?: saved(origin)?.takeIf { it.pin == pin }?.version
        write(SavedRelayPin(pin, v, source, true), origin)
    }

    /** Settings for [serverUrl]: its saved pin, withheld in strict mode unless rooted in an entry. */
    fun settings(serverUrl: String): RelayPinSettings {
        val s = strict
        val o = originOf(serverUrl)
        // An unparseable URL or, in strict mode, an unrooted pin gives settings with a null pin
        // and version.
        val p = o?.let { saved(it) }?.takeIf { !s || it.rootedInEntry }
        return RelayPinSettings(serverUrl, p?.pin, p?.version, s)
    }

    /** Sign-out wipe. */
    fun wipe() {
        // Removes every per-origin record along with the strict flag.
        kv.keys().filter { it.startsWith(PREFIX) }.forEach(kv::remove)
        kv.remove(STRICT)
    }

    companion object {
        private const val PREFIX = "relay_pin."
        private const val STRICT = "relay_pin_strict"

        /** An `rk:1:` prefix followed by 52 base32 characters (a-z, 2-7). */
        fun isValidPin(s: String): Boolean =
            s.startsWith("rk:1:") && s.length == 5 + 52 &&
                s.substring(5).all { c -> c in 'a'..'z' || c in '2'..'7' }

        /**
         * Parse a pin entry: a raw `rk:1:<base32>` string, optionally followed
         * by "(version N)" with N in the unsigned 32-bit range. Without the
         * annotation the version is null; any malformed entry yields null.
         */
        fun parseEntry(raw: String): Pair<String, Long?>? {
            val trimmed = raw.trim()
            // Splits at the first space only, e.g. "rk:1:… (version 7)" gives the pin and
            // "(version 7)".
            val split = trimmed.split(" ", limit = 2)
            val pin = split[0]
            if (!isValidPin(pin)) return null
            if (split.size == 1) return pin to null
            val band = split[1].trim()
            if (!band.startsWith("(version ") || !band.endsWith(")")) return null
            val v = band.removePrefix("(version ").removeSuffix(")").toLongOrNull()
            // Accepts 0 through 4294967295; "(version 4294967296)" or "(version -1)" is refused.
            if (v == null || v !in 0..0xFFFFFFFFL) return null
            return pin to v
        }

        /** Display label for a pin's source. */
        fun sourceLabel(source: String): String = RelayPinCopy.source(source)
    }
}
