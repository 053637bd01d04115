package net.peltetec.client.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import net.peltetec.client.core.RelayInvite
import net.peltetec.client.util.QrInput

/**
 * An invite that arrived from the outside world but is not yet wired up.
 *
 * This only parses and holds the invite; it pins nothing and decides nothing.
 */
class RelayInviteInbox(
    private val parse: (String) -> RelayInvite?,
) {
    private val _pending = MutableStateFlow<RelayInvite?>(null)

    /** What to ask the operator about once they are present. */
    val pending: StateFlow<RelayInvite?> = _pending

    private val _error = MutableStateFlow<String?>(null)

    /**
     * Why a link was refused, or null.
     *
     * Only set for `peltetec:` links; links in other schemes are ignored silently.
     */
    val error: StateFlow<String?> = _error

    /**
     * Holds an invite that arrived from another app until it is taken. A
     * malformed `peltetec:` link is reported instead.
     */
    fun receive(uri: String?) {
        // Text QrInput rejects is dropped without setting an error.
        val candidate = QrInput.accept(uri) ?: return
        // The scheme check ignores case, but the unchanged candidate is what gets parsed.
        if (!candidate.lowercase().startsWith("peltetec:")) return
        val invite = parse(candidate)
        if (invite != null) {
            _error.value = null
            // Replaces any invite not yet taken; only the latest is kept.
            _pending.value = invite
        } else {
            // A malformed link leaves an earlier pending invite untouched.
            _error.value = "That isn't a relay invite. Ask the relay's operator for a new one."
        }
    }

    /** Hands the invite over exactly once. */
    fun take(): RelayInvite? = _pending.getAndUpdate { null }

    fun clearError() {
        _error.value = null
    }
}
