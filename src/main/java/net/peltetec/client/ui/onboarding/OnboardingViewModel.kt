/*
 * Drives onboarding as a StateFlow of OnboardingState that moves from WELCOME through identity
 * creation and relay joining to ADD_CONTACT and then DONE. A relay address comes either from an
 * invite handled by a RelayInviteController, whose commit callback is join, or from a URL typed
 * into enterManually. Both paths save the address through saveAddress and then move to the contact
 * step. Invite links that arrive before the relay step wait in heldInvite until offerHeldInvite is
 * called. Before saving an address or finishing, each path checks creator.noWipeOwed() and shows
 * an error if that check fails.
 */
package net.peltetec.client.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.RelayInvite
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.OnboardingCopy
import net.peltetec.client.model.RelayInviteDecision
import net.peltetec.client.service.ConnectionService
import net.peltetec.client.service.CreateResult
import net.peltetec.client.service.IdentityCreator
import net.peltetec.client.service.RelayInviteApply
import net.peltetec.client.service.RelayInviteController
import net.peltetec.client.service.RelayPinStore
import net.peltetec.client.service.RelayUrlPolicy
import net.peltetec.client.service.storage.SettingsStore

/**
 * Returns an empty string for a null key, so the UI never has to handle null.
 */
fun fingerprintPreview(key: String?): String =
    key?.let(ContactCard::preview).orEmpty()

class OnboardingViewModel(
    core: CoreApi,
    private val creator: IdentityCreator,
    private val settings: SettingsStore,
    private val pins: RelayPinStore,
    private val policy: RelayUrlPolicy,
    internal val connection: ConnectionService,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val connectScope: CoroutineScope? = null,
) : ViewModel() {

    // All step changes go through update, so each change is built from the latest state.
    private val _state = MutableStateFlow(OnboardingState())
    val state: StateFlow<OnboardingState> = _state
    // Lets start apply only once, so later calls cannot send the flow back to WELCOME.
    private var started = false

    // When no server is saved, the current URL falls back to an empty string, and each commit from
    // the controller runs join.
    val invites: RelayInviteController = RelayInviteController(
        parse = core::parseRelayInvite,
        currentUrl = { settings.serverUrl ?: "" },
        pins = pins,
        commit = ::join
    )

    fun start(identityExists: Boolean) {
        if (started) return
        started = true
        _state.value = OnboardingState(
            step = OnboardingStep.WELCOME,
            identityReady = identityExists
        )
    }

    // Invite link received before the relay step; offered once that step is reached.
    @Volatile private var heldInvite: RelayInvite? = null

    // Skips identity creation when an identity already exists: identityReady true goes to
    // JOIN_RELAY, and false goes to CREATE_IDENTITY.
    fun next() = _state.update {
        it.copy(
            step = if (it.identityReady) OnboardingStep.JOIN_RELAY else OnboardingStep.CREATE_IDENTITY,
            error = null
        )
    }

    // Both Created and Existing count as success. Any failure sets identityReady to false and
    // blanks the fingerprint, even if an identity was ready before. The fingerprint is read from
    // settings only after a success.
    suspend fun createIdentity(name: String) {
        _state.update { it.copy(busy = true, error = null) }
        val result = creator.create(name)
        val error: String? = when (result) {
            CreateResult.Created,
            CreateResult.Existing -> null
            CreateResult.WipeOwed -> "Couldn't finish removing your previous identity and messages. Try again."
            CreateResult.SaveFailed -> "Couldn't save your identity securely. Try again."
            CreateResult.Failed -> "Couldn't create your identity. Try again."
        }
        val fingerprint = if (error == null) fingerprintPreview(settings.ownIdentityKey) else ""
        _state.update { it.copy(busy = false, identityReady = error == null, fingerprint = fingerprint, error = error) }
    }

    // Does nothing until an identity is ready.
    fun continueToRelay() = _state.update { if (it.identityReady) it.copy(step = OnboardingStep.JOIN_RELAY, error = null) else it }

    fun emptyClipboard() = invites.showError("There's no invite to paste. Copy the invite link first.")

    // Returns true only if the controller has a prompt to show once the offer is made.
    suspend fun offerInvite(code: String): Boolean = withContext(io) {
        invites.offer(code)
        invites.prompt.value != null
    }

    // The Unit discards whatever offer returns.
    suspend fun offerInvite(invite: RelayInvite) {
        withContext(io) {
            invites.offer(invite)
            Unit
        }
    }

    suspend fun confirmInvite(shown: RelayInviteController.Prompt? = null) {
        withContext(io) {
            invites.confirm(shown)
        }
    }

    fun cancelInvite() = invites.cancel()

    // At JOIN_RELAY the invite is offered at once. Otherwise it replaces any held invite, and from
    // WELCOME next() moves the flow on. The held invite is not offered here, even if next() lands
    // on JOIN_RELAY, so offerHeldInvite must be called afterwards.
    suspend fun receiveLink(invite: RelayInvite) {
        if (_state.value.step == OnboardingStep.JOIN_RELAY) {
            offerInvite(invite)
        } else {
            heldInvite = invite
            if (_state.value.step == OnboardingStep.WELCOME) next()
        }
    }

    // Clears the held invite before offering it, so it is offered at most once.
    suspend fun offerHeldInvite() {
        if (_state.value.step != OnboardingStep.JOIN_RELAY) return
        val held = heldInvite ?: return
        heldInvite = null
        offerInvite(held)
    }

    // The wipe check runs first and the pin commit second, so the address is saved and the step
    // moves forward only when both succeed. clearProblem is handed to commitPin as its callback.
    private suspend fun join(invite: RelayInvite, decision: RelayInviteDecision) {
        if (!creator.noWipeOwed()) {
            _state.update { it.copy(error = "Couldn't finish removing your previous identity and messages. Try again.") }
            return
        }
        if (!RelayInviteApply.commitPin(invite, decision, pins) { connection.clearProblem() }) {
            _state.update { it.copy(error = "That isn't a relay invite. Ask the relay's operator for a new one.") }
            return
        }
        saveAddress(invite.url)
        toContactStep()
    }

    // A URL with no origin gets the connect-failed message before the policy is asked about it.
    // The trimmed URL is the one that is saved.
    suspend fun enterManually(url: String) {
        val trimmed = url.trim()
        val refusal = withContext(io) {
            if (pins.originOf(trimmed) == null) OnboardingCopy.connectFailed(trimmed)
            else policy.refusalMessage(trimmed)
        }
        if (refusal != null) {
            _state.update { it.copy(error = refusal) }
            return
        }
        if (!creator.noWipeOwed()) {
            _state.update { it.copy(error = "Couldn't finish removing your previous identity and messages. Try again.") }
            return
        }
        withContext(io) { saveAddress(trimmed) }
        toContactStep()
    }

    // Also clears busy, which createIdentity may have left set.
    private fun toContactStep() = _state.update { it.copy(step = OnboardingStep.ADD_CONTACT, busy = false, error = null) }

    // Links are accepted only at WELCOME, CREATE_IDENTITY and JOIN_RELAY.
    fun takesLinks(): Boolean {
        val step = _state.value.step
        return step != OnboardingStep.ADD_CONTACT && step != OnboardingStep.DONE
    }

    // Stops a second completeOnboarding from running while the first is still suspended.
    private var completing = false

    // The finally block resets completing even if finishing throws or is cancelled, so a retry
    // stays possible.
    suspend fun completeOnboarding() {
        if (_state.value.step != OnboardingStep.ADD_CONTACT) return
        if (completing) return
        completing = true
        try {
            if (creator.noWipeOwed()) {
                finishAndConnect()
            } else {
                _state.update { it.copy(error = "Couldn't finish removing your previous identity and messages. Try again.") }
            }
        } finally {
            completing = false
        }
    }

    // Clears the connection problem only when the origin changes. A new path on the same origin
    // keeps the problem. A missing saved URL is compared as an empty string.
    internal fun saveAddress(url: String) {
        if (pins.originOf(settings.serverUrl ?: "") != pins.originOf(url)) connection.clearProblem()
        settings.serverUrl = url
    }

    // Saves completion and switches to DONE before connecting. With connectScope set, connect is
    // launched and this returns at once; otherwise this suspends until connect returns.
    private suspend fun finishAndConnect() {
        creator.warm()
        settings.onboardingComplete = true
        _state.update { it.copy(step = OnboardingStep.DONE, busy = false, error = null) }
        val scope = connectScope
        if (scope != null) scope.launch { connection.connect() } else connection.connect()
    }

    // Runs block with this view model as its receiver, inside viewModelScope, so the work is
    // cancelled when the view model is cleared.
    fun launch(block: suspend OnboardingViewModel.() -> Unit) {
        viewModelScope.launch { block() }
    }
}
