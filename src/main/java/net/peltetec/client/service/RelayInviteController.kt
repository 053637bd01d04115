package net.peltetec.client.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.peltetec.client.core.RelayInvite
import net.peltetec.client.model.RelayInviteDecision
import net.peltetec.client.util.QrInput

/**
 * Runs one of this device's relay invites past the operator.
 *
 * Each offer replaces the pending prompt; [confirm] decides what may act on it.
 */
class RelayInviteController(
    private val parse: (String) -> RelayInvite?,
    private val currentUrl: () -> String?,
    private val pins: RelayPinStore,
    /**
     * Writes a decided invite.
     */
    private val commit: suspend (RelayInvite, RelayInviteDecision) -> Unit,
) {
    /**
     * An invite this device is holding to show the operator, paired with the
     * decision made about it.
     *
     * Pairing the invite with its decision means a prompt shown for one invite
     * cannot be confirmed against another. Redacted in [toString].
     */
    data class Prompt(
        val invite: RelayInvite,
        val decision: RelayInviteDecision,
    ) {
        override fun toString(): String = "Prompt(redacted)"
    }

    private val _prompt = MutableStateFlow<Prompt?>(null)

    /** What to ask about, or null when nothing is pending. */
    val prompt: StateFlow<Prompt?> = _prompt

    private val _error = MutableStateFlow<String?>(null)

    /**
     * Why the last scan was refused, or null.
     */
    val error: StateFlow<String?> = _error

    /** Serializes confirm() so a second caller cannot clear the prompt out from under the first. */
    private val confirming = Mutex()

    /**
     * A scan arrived. Parse, decide, and surface — or surface why not.
     *
     * The text is vetted by [QrInput] before it is parsed.
     */
    fun offer(code: String?) {
        // A null code, text QrInput rejects and text that fails to parse all get the same refusal.
        val invite = QrInput.accept(code)?.let(parse)
        if (invite == null) {
            // Drops the earlier prompt so it cannot be confirmed while this refusal is shown.
            _prompt.value = null
            _error.value = "That isn't a relay invite. Ask the relay's operator for a new one."
            return
        }
        offer(invite)
    }

    fun offer(invite: RelayInvite) {
        // A good scan clears any earlier refusal.
        _error.value = null
        // The decision is taken now against the current address and pins. A later offer replaces
        // the prompt, and a reference to the old one then no longer matches in confirm.
        _prompt.value = Prompt(invite, RelayInviteDecision.decide(invite, currentUrl().orEmpty(), pins))
    }

    /** The operator chose: Accept, or confirmed an identity change. */
    suspend fun confirm(shown: Prompt? = null): Unit = confirming.withLock {
        // With nothing pending, confirm does nothing.
        val p = _prompt.value ?: return
        // Only the exact prompt that was shown may be confirmed.
        if (shown != null && shown !== p) return
        when (val d = p.decision) {
            // First answer does not complete; ask again about precisely this change.
            is RelayInviteDecision.IdentityChange -> {
                // This is a new Prompt object, so confirming again with the first one shown is
                // ignored. Only this follow-up prompt, or no argument, completes the change.
                _prompt.value = Prompt(p.invite, RelayInviteDecision.IdentityChangeConfirm(d.change))
                return
            }
            is RelayInviteDecision.AlreadyUsing -> {
                // An invite already in use is dismissed without writing anything.
                _prompt.value = null
                return
            }
            else -> {
                // Cleared before the suspending commit, so a commit that throws still leaves no
                // prompt to confirm twice.
                _prompt.value = null
                commit(p.invite, d)
            }
        }
    }

    fun cancel() {
        _prompt.value = null
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Shows an error found outside this controller and drops any pending prompt.
     */
    fun showError(text: String) {
        _prompt.value = null
        _error.value = text
    }
}
