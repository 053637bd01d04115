package net.peltetec.client.ui.contacts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.model.ContactCard
import net.peltetec.client.service.CardSource
import net.peltetec.client.service.ContactAdding
import net.peltetec.client.service.PasteNotice
import net.peltetec.client.service.SaveResult
import net.peltetec.client.service.ScanOutcome
import net.peltetec.client.util.QrInput

/** Holds the add-contact flow's state. */
class AddContactFlow(
    private val contacts: () -> ContactAdding,
    private val scope: CoroutineScope,
    private val onFinished: (savedName: String?) -> Unit,
) {
    /**
     * Shared feedback for check and save failures; scanError and parseError hold only the
     * per-source "not a card" messages.
     */
    var error by mutableStateOf<String?>(null)

    var scanError by mutableStateOf<String?>(null)

    var parseError by mutableStateOf<String?>(null)

    /** A card offered for save. */
    internal var pending by mutableStateOf<PendingCard?>(null)

    /** A card whose keys differ from what the contact is already filed under. */
    internal var warning by mutableStateOf<PendingCard?>(null)

    /**
     * Set when a PasteNotice must be acknowledged; acknowledge clears it and then either saves or
     * finishes.
     */
    internal var notice by mutableStateOf<DeviceKeyNotice?>(null)

    var filled by mutableStateOf<FilledCard?>(null)
        private set

    /** The name the card offers, sanitised, shown as an editable default before the card is saved. */
    var name by mutableStateOf("")

    /** Whether a check or save is in flight; further requests are ignored meanwhile. */
    var busy by mutableStateOf(false)
        private set

    /**
     * busy is set before the coroutine starts, so a second call made before it runs is still
     * ignored; finally clears it on every outcome, cancellation included.
     */
    private fun run(failure: String, block: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            // Cancellation propagates; any other failure is reported as [failure].
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so a cancelled scope is not shown to the user as a failed check or
                // save.
                throw e
            } catch (e: Exception) {
                error = failure
            } finally {
                busy = false
            }
        }
    }

    /** Checks [text] against the contacts and offers the card for save or key replacement. */
    fun offer(text: String?, source: CardSource, notACard: String) = run("Couldn't check this code against your contacts. Try again.") {
        // A recognised-but-invalid code reports
        // its own reason instead of one that blames the QR code.
        when (val outcome = contacts().check(text)) {
            null -> error = notACard                                 // not a card at all
            is ScanOutcome.Save -> {
                error = null
                pending = PendingCard(outcome.card, source)
            }
            is ScanOutcome.Warn -> {
                error = null
                warning = PendingCard(outcome.card, source, true)
            }
            else -> error = outcome.error
        }
    }

    /** Accepts a candidate from the source named by [source], clearing that source's feedback slot. */
    fun fill(text: String?, source: CardSource, notACard: String): Boolean {
        val accepted = QrInput.accept(text)
        val card = accepted?.let(ContactCard::parse)
        // Only the calling source's slot is reset; feedback from the other source stays until that
        // source is used again.
        if (source == CardSource.SCAN) {
            scanError = null
        } else {
            parseError = null
        }
        // Both the QR acceptance and the card parse must succeed; filled keeps the accepted text,
        // which submit later checks again.
        if (accepted != null && card != null) {
            filled = FilledCard(accepted, source, card.identityKey, card.agreementKey)
            name = ContactCard.sanitizedName(card.name)
            error = null
            return true
        }
        if (source == CardSource.SCAN) {
            scanError = notACard
        } else {
            parseError = notACard
        }
        return false
    }

    fun submit() {
        // Without a filled card there is nothing to check, so submit does nothing.
        val filled = filled ?: return
        // The name is captured before the check runs.
        val typed = name
        run("Couldn't check this code against your contacts. Try again.") {
            when (val outcome = contacts().check(filled.text, typed)) {
                null -> error = "Could not parse contact data. Please check the pasted code."
                is ScanOutcome.Save -> {
                    error = null
                    commit(PendingCard(outcome.card, filled.source))
                }
                is ScanOutcome.Warn -> {
                    error = null
                    warning = PendingCard(outcome.card, filled.source, true)
                }
                else -> error = outcome.error
            }
        }
    }

    /** Clears any offer and commits [p]. */
    internal fun confirm(p: PendingCard) {
        // Offers are cleared before the save starts, so the same card cannot be confirmed a second
        // time.
        pending = null
        warning = null
        run("Couldn't save this contact. Try again.") { commit(p) }
    }

    /** Saves [p], or first asks for the acknowledgement its [PasteNotice] requires. */
    private suspend fun commit(p: PendingCard) {
        when (contacts().pasteNotice(p.card, p.source)) {
            PasteNotice.NONE -> save(p)
            PasteNotice.EXPLAIN_ONLY -> notice = DeviceKeyNotice(p, saves = false)
            PasteNotice.SAVE_AND_EXPLAIN -> notice = DeviceKeyNotice(p, saves = true)
            else -> Unit
        }
    }

    internal fun acknowledge(n: DeviceKeyNotice) {
        notice = null
        // An explain-only notice ends the flow with no saved name and nothing stored.
        if (!n.saves) {
            onFinished(null)
            return
        }
        run("Couldn't save this contact. Try again.") { save(n.pending) }
    }

    /** Declining is a no-op beyond clearing the offer: the card store is never touched. */
    internal fun cancel() {
        pending = null
        warning = null
    }

    private suspend fun save(p: PendingCard) {
        // Passes along whether this card was offered through a key warning.
        when (val result = contacts().saveCard(p.card, p.source, p.keysWarned)) {
            is SaveResult.Saved -> onFinished(result.contact.displayName)
            is SaveResult.Refused -> error = result.problem.message
            is SaveResult.Failed -> error = result.message
            // Overwrite refused: the contact's keys changed since the decision was last made.
            // Re-offer so the user can choose again knowing that, rather than losing the card.
            SaveResult.KeysChanged -> warning = PendingCard(p.card, p.source, keysWarned = true)
        }
    }
}
