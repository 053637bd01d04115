package net.peltetec.client.service

import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreConfig
import net.peltetec.client.core.CoreError
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.CoreEventDispatcher
import net.peltetec.client.core.PeerKeyState
import net.peltetec.client.core.PinResult
import net.peltetec.client.core.RotationConfig
import net.peltetec.client.service.keys.IdentityVault
import net.peltetec.client.service.keys.SecretLoad
import net.peltetec.client.service.storage.DatabaseKeyUnusable
import net.peltetec.client.service.storage.MessageSealer
import net.peltetec.client.service.storage.SettingsStore
import net.peltetec.client.service.storage.StateKeyUnavailable
import net.peltetec.client.service.storage.StateRecordStore
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Owns the connection lifecycle: first connect, reconnect, network restore,
 * background disconnect, logout and the relay switch.
 *
 * It operates on the process-wide core ([CoreApi]); [generation] is the
 * stale signal: work recorded under an older generation is dropped (a
 * relay-pin save carrying a stale generation is ignored outright).
 *
 * Connection changes run on [io] under one [Mutex].
 */
class ConnectionService(
    internal val core: CoreApi,
    private val dispatcher: CoreEventDispatcher,
    private val settings: SettingsStore,
    private val pins: RelayPinStore,
    private val policy: RelayUrlPolicy,
    /** Reads the long-term identity seed, or why it is unavailable. */
    private val vault: IdentityVault,
    /** True iff the device key is available. */
    private val deviceKey: () -> Boolean,
    /** State records imported into the core's state store. */
    private val stateRecords: StateRecordStore,
    /** Supplies the core's state-store key. */
    private val sealer: MessageSealer,
    private val pinSnapshot: suspend () -> PinSnapshot,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** Pending-message poll interval; null disables the timer. */
    private val pendingIntervalMs: Long? = 2_000,
    /** Runs after the core reports a connection. */
    internal val onConnected: () -> Unit = {},
    /** Runs once the core is initialized, before it is configured. */
    private val onInitialized: () -> Unit = {},
    /** True iff a key rotation is owed; connecting waits for it. */
    private val rotationOwed: () -> Boolean = { false },
    /** The rotation configuration passed to the core. */
    private val rotationConfig: () -> RotationConfig = { RotationConfig() },
    private val identityVersion: () -> Int = { 0 },
    /** Rotates the state key before the state store is prepared. */
    private val rotateStateKey: () -> Unit = {},
    /** True while in the foreground; cover traffic and background keepalive
     *  follow it. */
    private val foreground: () -> Boolean = { true },
    /** Late gate before every connect attempt. */
    private val blocked: () -> Boolean = { false },
    /** True when the connection is kept alive in the background. */
    private val keepInBackground: () -> Boolean = { false },
) {
    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    val state: StateFlow<ConnectionState> = _state

    private val _problem = MutableStateFlow<RelayIdentityProblem?>(null)
    val problem: StateFlow<RelayIdentityProblem?> = _problem

    // Read without the lock by event handling and the pin save.
    @Volatile
    internal var generation = 0L

    internal val mutex = Mutex()
    // A failing child coroutine does not cancel the retry, poller or event jobs beside it.
    private val scope = CoroutineScope(SupervisorJob() + io)
    private var pendingJob: Job? = null

    /** Pin settings of the last configure; null after a full disconnect. */
    private var builtPins: RelayPinSettings? = null

    @Volatile
    internal var loggedOut = false

    /** Set by a relay identity problem; forces the full connect path. */
    @Volatile
    private var relayIdentityFailed = false

    /** Identity version of the last configure. */
    @Volatile
    var connectedIdentityVersion: Int? = null
        private set

    @Volatile
    private var stateKeyRetryPending = false

    /** Runs [block] under the lock on [io], or returns [stale] when the
     *  generation moved while waiting. */
    private suspend fun <T> current(asked: Long, stale: T, block: suspend () -> T): T =
        withContext(io) {
            mutex.withLock {
                // The generation is compared only after the lock is taken, so a call that waited
                // behind a logout returns the stale value instead of running under the new
                // generation.
                if (asked != generation) stale else block()
            }
        }

    /** The first connect, also after logout. */
    suspend fun connect(): ConnectOutcome =
        current(generation, ConnectOutcome.Stale) {
            if (settings.wipePending) {
                return@current ConnectOutcome.WipeOwed
            }
            loggedOut = false
            connectLocked()
        }

    private suspend fun connectLocked(): ConnectOutcome {
        if (blocked()) {
            return ConnectOutcome.Refused
        }
        val url = serverUrl() ?: return ConnectOutcome.NoServer
        if (!allowed(url)) {
            return ConnectOutcome.Refused
        }
        return withSeed { seed -> fullConnect(url, seed) }
    }

    // A blank saved URL counts as no server.
    private fun serverUrl(): String? = settings.serverUrl?.takeIf { it.isNotBlank() }

    private fun allowed(url: String): Boolean {
        if (policy.allows(url)) {
            return true
        }
        // A policy refusal is published as a problem, which also holds later reconnects.
        _problem.value = RelayIdentityProblem.PlainWebSocket
        RLog.w(LogEvent.CONNECT_REFUSED_POLICY)
        return false
    }

    private suspend fun withSeed(block: suspend (ByteArray) -> ConnectOutcome): ConnectOutcome {
        if (rotationOwed()) {
            return ConnectOutcome.RotationOwed
        }
        val seed =
            when (val loaded = vault.loadSeed()) {
                is SecretLoad.Present -> loaded.bytes
                else -> return ConnectOutcome.NoIdentity(loaded)
            }
        return try {
            block(seed)
        } finally {
            // The seed is zeroed after the block, also when it throws.
            seed.fill(0)
        }
    }

    private suspend fun fullConnect(
        url: String,
        seed: ByteArray,
    ): ConnectOutcome {
        // The handler is registered before initialize, so no event of this connect is missed.
        if (!ensureHandler(core, dispatcher)) {
            RLog.w(LogEvent.HANDLER_REGISTER_FAILED)
            return ConnectOutcome.Failed(CoreError.INTERNAL.code)
        }
        if (!core.initialize()) {
            return ConnectOutcome.Failed(CoreError.INTERNAL.code)
        }
        onInitialized()
        // Cover traffic and keepalive follow the foreground state at connect time only.
        core.setCoverTraffic(settings.extraTrafficProtection, foreground())
        core.setBackgroundKeepalive(!foreground())
        val snapshot = pinSnapshot()
        applyPins(core, snapshot)
        val rotation = rotationConfig()
        // Identity-scoped imported state never crosses an identity change.
        val connectedVersion0 = connectedIdentityVersion
        // Null means nothing was configured yet, so the first connect clears nothing.
        if (connectedVersion0 != null && connectedVersion0 != rotation.identityVersion) {
            core.clearState()
            if (!stateRecords.wipe()) {
                RLog.w(LogEvent.STATE_STORE_UNAVAILABLE)
            }
        }
        // Recorded before the connect result is known, so a failed connect still counts as
        // configured under this version.
        connectedIdentityVersion = rotation.identityVersion
        // A throwing key check counts as an unavailable key.
        val deviceKeySet =
            try {
                deviceKey()
            } catch (_: Throwable) {
                false
            }
        if (!deviceKeySet) {
            // Not fatal: connecting goes on.
            RLog.w(LogEvent.DEVICE_KEY_UNAVAILABLE)
        }
        if (!core.setDeviceSigner()) {
            RLog.w(LogEvent.DEVICE_SIGNER_NOT_SET)
        }
        try {
            rotateStateKey()
        } catch (_: Throwable) {
            // A failed rotation does not stop the connect.
            RLog.w(LogEvent.SWK_ROTATION_SKIPPED)
        }
        when (prepareStateStore()) {
            Prep.Ready -> Unit
            // No usable key: connect without the state store.
            Prep.NoKey -> RLog.w(LogEvent.STATE_STORE_UNAVAILABLE)
            Prep.Locked -> return stateKeyLocked()
        }
        val pinSettings = pins.settings(url)
        val config =
            CoreConfig(
                serverUrl = url,
                displayName = settings.displayName ?: "",
                relayPin = pinSettings.pin,
                relayPinVersion = if (pinSettings.pin != null) pinSettings.version else null,
                relayPinStrict = pinSettings.strict,
                rotation = rotation,
            )
        // Recorded before connecting, so a later reconnect compares the
        // current pins against the ones this configure used.
        builtPins = pinSettings
        // Cleared per attempt; an identity error from this connect sets it again through onEvent.
        relayIdentityFailed = false
        // Resumed before connecting so events of this connect are delivered after a logout paused
        // the dispatcher.
        dispatcher.resume()
        val nativeError = core.connect(config, seed)
        if (nativeError != 0) {
            RLog.w(LogEvent.CONNECT_FAILED, CoreError.from(nativeError))
            return ConnectOutcome.Failed(nativeError)
        }
        startPendingTimer()
        return ConnectOutcome.Connected
    }

    private fun prepareStateStore(): Prep {
        // A locked key stops the connect and schedules a retry; an unusable or missing key only
        // disables the state store.
        val key =
            try {
                sealer.coreStateKey()
            } catch (_: StateKeyUnavailable) {
                return Prep.Locked
            } catch (_: DatabaseKeyUnusable) {
                null
            } ?: return Prep.NoKey
        try {
            if (!core.setStateStore(key)) {
                return Prep.NoKey
            }
        } finally {
            // The key is zeroed whether or not the core accepted it.
            key.fill(0)
        }
        // Import the stored state records into the core.
        for ((recordId, blob) in stateRecords.allRecords()) {
            // A record that fails to import is logged and skipped; the rest are still imported.
            if (core.importStateRecord(recordId, blob) != 0) {
                RLog.w(LogEvent.STATE_RECORD_NOT_IMPORTED)
            }
        }
        return Prep.Ready
    }

    private fun stateKeyLocked(): ConnectOutcome {
        RLog.w(LogEvent.STATE_KEY_LOCKED)
        _problem.value = RelayIdentityProblem.StateKeyLocked
        // One delayed retry at a time, dropped if the generation moved.
        if (!stateKeyRetryPending) {
            stateKeyRetryPending = true
            val forGeneration = generation
            scope.launch {
                delay(STATE_KEY_RETRY_INTERVAL_MS)
                // Cleared before the check, so a lock found by this retry can schedule the next
                // one.
                stateKeyRetryPending = false
                if (forGeneration == generation && !loggedOut && !settings.wipePending) {
                    // connect takes the lock itself; this coroutine does not hold it.
                    connect()
                }
            }
        }
        return ConnectOutcome.StateKeyLocked
    }

    private fun startPendingTimer() {
        val interval = pendingIntervalMs ?: return
        // Cancelling the previous job keeps at most one poller running.
        pendingJob?.cancel()
        pendingJob =
            scope.launch {
                while (isActive) {
                    delay(interval)
                    if (!core.processPending()) {
                        // Stop polling; a reconnect restarts the timer.
                        RLog.d(LogEvent.DIAG_PENDING_PICKUP_FAILED)
                        break
                    }
                }
            }
    }

    private fun stopPendingTimer() {
        pendingJob?.cancel()
        pendingJob = null
    }

    private fun fullDisconnect() {
        stopPendingTimer()
        core.disconnect()
        builtPins = null
    }

    /** Reconnects under the current generation, falling back to a full connect. */
    suspend fun reconnectNow(): ConnectOutcome? = reconnectNow(generation)

    private suspend fun reconnectNow(asked: Long): ConnectOutcome? =
        current(asked, ConnectOutcome.Stale) { reconnectLocked() }

    private suspend fun reconnectLocked(): ConnectOutcome? {
        if (loggedOut) {
            // After logout a reconnect is reported as stale rather than attempted.
            return ConnectOutcome.Stale
        }
        if (blocked()) {
            return ConnectOutcome.Refused
        }
        if (settings.wipePending) {
            return ConnectOutcome.WipeOwed
        }
        // Returns null, not an outcome, so callers can tell a held reconnect from a failed one;
        // only clearProblem or a relay switch to another origin lifts it.
        if (_problem.value != null) {
            // A relay identity problem blocks reconnect until the user acts.
            return null
        }
        val url = serverUrl() ?: return ConnectOutcome.NoServer
        // The poller is stopped before the transport drops, so it never polls a dropped transport.
        stopPendingTimer()
        // Drop only the transport before reconnecting.
        core.disconnectTransportOnly()
        return withSeed { seed ->
            val built = builtPins
            val connectedVersion = connectedIdentityVersion
            // An identity version change since the last configure forces a full disconnect; the
            // full connect below then clears the imported state for the old identity.
            if (connectedVersion != null && connectedVersion != identityVersion()) {
                fullDisconnect()
            } else if (relayIdentityFailed ||
                (built != null && !built.enforces(pins.settings(url)))
            ) {
                // A relay identity problem or changed pins: recreate through
                // the full path.
                fullDisconnect()
            } else {
                when (
                    val nativeError = core.reconnect()
                ) {
                    0 -> {
                        RLog.d(LogEvent.DIAG_RECONNECT_RESUMED)
                        // A fresh snapshot is applied after a resume, so pins saved while
                        // disconnected reach the core.
                        applyPins(core, pinSnapshot())
                        startPendingTimer()
                        return@withSeed ConnectOutcome.Connected
                    }
                    // Only these three codes fall through to a full connect; any other nonzero
                    // code is returned as a failure.
                    1, 7, 8 -> {
                        // These codes fall back to the full connect path below.
                    }
                    else -> {
                        RLog.w(LogEvent.CONNECT_FAILED, CoreError.from(nativeError))
                        return@withSeed ConnectOutcome.Failed(nativeError)
                    }
                }
            }
            RLog.d(LogEvent.DIAG_RECONNECT_FULL)
            // The URL policy is checked again only on the full path; a resumed transport keeps its
            // existing URL.
            if (!allowed(url)) {
                return@withSeed ConnectOutcome.Refused
            }
            fullConnect(url, seed)
        }
    }

    /** Drains pending messages when the transport is live; otherwise reconnects.
     *
     * Only a live transport whose drain succeeded counts as healthy; anything
     * else goes through [reconnectNow]. */
    suspend fun networkRestored(): ConnectOutcome? = networkRestored(generation)

    private suspend fun networkRestored(asked: Long): ConnectOutcome? {
        val healthy =
            current<Boolean?>(asked, null) {
                when {
                    loggedOut ->
                        null
                    // Without background keepalive, only the foreground repairs
                    // the connection.
                    !foreground() && !keepInBackground() -> {
                        RLog.d(LogEvent.DIAG_BACKGROUND_NO_RECONNECT)
                        null
                    }
                    core.isInitialized && core.connectionState() == ConnectionState.CONNECTED -> {
                        val drained = core.processPending()
                        if (!drained) {
                            // A failed drain is repaired by reconnecting below.
                            RLog.d(LogEvent.DIAG_HEALTH_PENDING_FAILED)
                        }
                        drained
                    }
                    else -> {
                        RLog.d(LogEvent.DIAG_HEALTH_NOT_CONNECTED)
                        false
                    }
                }
            } ?: return ConnectOutcome.Stale
        if (healthy) {
            RLog.d(LogEvent.DIAG_HEALTH_OK)
            return ConnectOutcome.Connected
        }
        // The lock is released between the health check and the reconnect; passing the same
        // generation makes the reconnect stale if a logout ran in between.
        return reconnectNow(asked)
    }

    /** Connectivity lost: drop the transport, nothing else. */
    suspend fun networkLost() {
        current(generation, Unit) {
            if (loggedOut) {
                return@current
            }
            stopPendingTimer()
            core.disconnectTransportOnly()
        }
    }

    /** Background: drop the transport only. */
    suspend fun enterBackground() {
        current(generation, Unit) {
            if (loggedOut) {
                return@current
            }
            stopPendingTimer()
            core.disconnectTransportOnly()
            RLog.d(LogEvent.DIAG_BACKGROUND_DISCONNECT)
        }
    }

    /** Switches to another relay: saves the URL, drops the old connection and
     *  connects with the new relay's pin settings. */
    suspend fun switchRelay(url: String): ConnectOutcome =
        current(generation, ConnectOutcome.Stale) {
            if (settings.wipePending) {
                return@current ConnectOutcome.WipeOwed
            }
            val trimmed = url.trim()
            val oldUrl = settings.serverUrl
            // The URL is saved before connecting, so it stays saved even when the connect is
            // refused.
            settings.serverUrl = trimmed
            // The problem is kept when the origin is unchanged, so the same relay stays blocked
            // for reconnects until clearProblem.
            if (pins.originOf(oldUrl.orEmpty()) != pins.originOf(trimmed)) {
                _problem.value = null
            }
            loggedOut = false
            fullDisconnect()
            connectLocked()
        }

    /**
     * Rotates this device's own keys while holding the connection
     * generation. The rotation, the old instance's disposal and the new
     * relay configure cannot interleave with a foreground reconnect,
     * logout or relay switch.
     */
    suspend fun rotateOwnKeys(rotate: () -> RotationResult): RotationResult? =
        current(generation, null) {
            if (loggedOut || settings.wipePending) {
                return@current null
            }
            val outcome = rotate()
            // NotRotated keeps the running connection; every other outcome disconnects first.
            if (outcome is RotationResult.NotRotated) {
                return@current outcome
            }
            fullDisconnect()
            _state.value = ConnectionState.DISCONNECTED
            // Any outcome other than Rotated, or an open problem, leaves the service disconnected.
            if (outcome != RotationResult.Rotated || _problem.value != null) {
                return@current outcome
            }
            // A failed reconnect is only logged; the rotation outcome is still returned.
            if (connectLocked() != ConnectOutcome.Connected) {
                RLog.w(LogEvent.CONNECT_FAILED)
            }
            outcome
        }

    /** Cancels the service's own coroutines. */
    fun shutdown() {
        scope.cancel()
    }

    fun clearProblem() {
        _problem.value = null
    }

    /**
     * Pauses the dispatcher and bumps the generation, so every older callback
     * is stale.
     */
    suspend fun disconnectForLogout() {
        withContext(io) {
            mutex.withLock {
                // Pausing the dispatcher and moving its generation before bumping ours keeps
                // events of the old session from being delivered while the disconnect runs.
                dispatcher.pause()
                dispatcher.newGeneration()
                generation++
                loggedOut = true
                fullDisconnect()
                _state.value = ConnectionState.DISCONNECTED
            }
        }
    }

    /** Handles an event from the core. */
    suspend fun onEvent(event: CoreEvent) {
        // Captured before the suspending origin read, so a logout during it drops the problem.
        val forGeneration = generation
        when (event) {
            is CoreEvent.State -> {
                when (event.state) {
                    ConnectionState.DISCONNECTED ->
                        RLog.d(LogEvent.DIAG_STATE_DISCONNECTED)
                    ConnectionState.CONNECTING ->
                        RLog.d(LogEvent.DIAG_STATE_CONNECTING)
                    ConnectionState.CONNECTED ->
                        RLog.d(LogEvent.DIAG_STATE_CONNECTED)
                    ConnectionState.RECONNECTING ->
                        RLog.d(LogEvent.DIAG_STATE_RECONNECTING)
                    ConnectionState.ERROR ->
                        RLog.d(LogEvent.DIAG_STATE_ERROR)
                }
                // The state is published whatever the generation.
                _state.value = event.state
                if (event.state == ConnectionState.CONNECTED) {
                    _problem.value = null
                    scope.launch { saveAcceptedRelayPin(forGeneration) }
                    // onConnected runs under the lock, and only if no logout moved the generation.
                    scope.launch { current(forGeneration, Unit) { onConnected() } }
                }
            }
            is CoreEvent.ErrorText -> {
                // The saved URL is used when no bare host can be derived.
                val saved = settings.serverUrl.orEmpty()
                val stored =
                    withContext(io) {
                        pins.originOf(saved)
                    }
                // Falls back to the saved URL when no bare host can be derived.
                val origin = RelayHost.bare(stored) ?: saved
                // Error text that is no relay identity problem is ignored.
                val problem = RelayIdentityProblem.fromCoreError(event.message, origin) ?: return
                if (forGeneration != generation) {
                    return // the generation moved while the origin was read
                }
                // Forces the next reconnect through the full path.
                relayIdentityFailed = true
                _problem.value = problem
                RLog.w(LogEvent.RELAY_IDENTITY_PROBLEM)
            }
            CoreEvent.Reconnected -> {
                // The core reconnected on its own: check health and repair if
                // needed.
                RLog.d(LogEvent.DIAG_CORE_RECONNECTED)
                // Tagged with the event's generation, so a later logout makes the check stale.
                scope.launch { networkRestored(forGeneration) }
            }
            else -> Unit
        }
    }

    /**
     * Saves the relay's pin once the core reports it, unless the generation
     * moved.
     */
    private suspend fun saveAcceptedRelayPin(forGeneration: Long) {
        // Polls up to 20 times, 100 ms apart.
        var attempt = 0
        while (true) {
            // 20 reads with 100 ms delays give up after about 2 s.
            if (attempt >= 20) {
                RLog.w(LogEvent.RELAY_PIN_NOT_AVAILABLE)
                return
            }
            // A cheap check without the lock; the check under the lock is the one that decides.
            if (forGeneration != generation) {
                return
            }
            val info = core.relayPinInfo()
            if (info != null) {
                mutex.withLock {
                    // Logout may have run since the read; no pin is saved for
                    // an old generation.
                    if (forGeneration != generation) {
                        return
                    }
                    pins.save(info)
                    // The running connection now counts as built under the
                    // accepted pin.
                    builtPins = builtPins?.accepting(info)
                }
                RLog.i(LogEvent.RELAY_PIN_SAVED)
                return
            }
            delay(100)
            attempt++
        }
    }

    private enum class Prep { Ready, NoKey, Locked }

    companion object {
        private const val STATE_KEY_RETRY_INTERVAL_MS = 30_000L

        /**
         * Weak keys let a dropped core be collected; access is synchronized on the map.
         */
        private val registered = WeakHashMap<CoreApi, CoreEventDispatcher>()

        /** Registers [dispatcher] as the core's handler unless it already is;
         *  a replaced dispatcher is retired. */
        private fun ensureHandler(
            core: CoreApi,
            dispatcher: CoreEventDispatcher,
        ): Boolean =
            synchronized(registered) {
                val current = registered[core]
                // The same dispatcher instance is not registered twice.
                if (current === dispatcher) {
                    return true
                }
                // On failure the previous mapping stays and nothing is retired.
                if (!core.registerHandler(dispatcher)) {
                    return false
                }
                registered[core] = dispatcher
                // The old dispatcher is retired only after the new one is registered.
                current?.retire()
                true
            }

        /** Applies the stored peer pins, their key versions and device keys,
         *  then the blocked peers. */
        fun applyPins(
            core: CoreApi,
            snapshot: PinSnapshot,
        ) {
            for (pin in snapshot.pins) {
                // A peer marked bad-signature is not re-pinned.
                if (core.peerKeyState(pin.identity) == PeerKeyState.BAD_SIGNATURE) {
                    continue
                }
                if (core.pinWithRetry(
                        pin.identity,
                        pin.agreement,
                        pin.kem,
                    ) != PinResult.OK
                ) {
                    RLog.w(LogEvent.PEER_PIN_NOT_APPLIED)
                    continue
                }
                // The key version is restored right after the pin.
                if (pin.keyVersion > 0) {
                    // A version of zero or less is not set.
                    core.setPeerKeyVersion(pin.identity, pin.keyVersion)
                }
                pin.device?.let { device ->
                    val rc =
                        core.pinDeviceKey(
                            pin.identity,
                            device.dk,
                            device.hardware,
                            device.dks,
                        )
                    // A device key that cannot be restored is logged; the peer pin stays applied.
                    if (rc != 0) {
                        RLog.w(LogEvent.DEVICE_PIN_NOT_RESTORED)
                    }
                }
            }
            // Blocks are applied after pinning, also for peers whose pin was skipped.
            for (identity in snapshot.blocked) {
                core.setPeerBlocked(identity, true)
            }
        }
    }
}
