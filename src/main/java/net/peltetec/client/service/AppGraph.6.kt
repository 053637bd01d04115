/*
 * Ties the process lifecycle, the default network and a background service to one connection, and
 * decides when to restore it or drop it. Lifecycle and network callbacks record state in shared
 * fields such as inForeground and backgroundSinceMs, and in the networkJob and graceJob handles,
 * then launch work on appScope; the network work first waits on the launch wipe gate.
 * watchAppAndNetwork must run before networkChanged, because it creates the lateinit network
 * watcher. shutdown removes both callbacks, cancels pending jobs and the scopes, and closes the
 * stores after that.
 */
package net.peltetec.client.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.NativeCore
import net.peltetec.client.model.db.PelteTecDatabase
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.service.storage.Purge
import net.peltetec.client.service.storage.SettingsStore
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

class AppGraph(
    private val context: Context,
    val settings: SettingsStore,
) {

    /**
     * SupervisorJob keeps one failed child from cancelling its sibling jobs; children run on IO
     * unless a launch passes another dispatcher.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // a entrega espera a limpeza de inicializacao terminar
    private val launchWipe = LaunchWipeGate()

    /**
     * assigned only in watchAppAndNetwork, so calling networkChanged before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var network: NetworkWatch
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * set to true on the first foreground start that finds onboarding complete; it gates
     * syncOnStart and the display-name check.
     */
    private var launched = false
    /**
     * written on the main thread by lifecycle callbacks and read from IO coroutines, hence
     * volatile.
     */
    @Volatile
    private var inForeground = false
    private var networkJob: Job? = null
    internal var lifecycleObserver: DefaultLifecycleObserver? = null
        private set
    /**
     * elapsedRealtime at the last onStop, null otherwise; a stop at 100000 followed by a start at
     * 130000 gives backgroundForMs of 30000.
     */
    private var backgroundSinceMs: Long? = null
    private var graceJob: Job? = null

    internal var backgroundStarts = 0

    // aplica a configuracao de video de forma sincrona na inicializacao
    internal fun applyVideoConfigAtInit() {
        // runBlocking holds the calling thread until the config is applied, so init continues only
        // after that; applyVideoConfig below does not wait.
        runBlocking(coverIo) { applyVideoConfigNow() }
    }

    fun applyVideoConfig() {
        appScope.launch(coverIo) { applyVideoConfigNow() }
    }

    // servico de plano de fundo iniciado: reconecta se o app esta invisivel e o
    // servico mantem a conexao
    fun backgroundServiceStarted() {
        // a false return ignores this start entirely, with no count, log or reconnect.
        if (!background.serviceStarted()) return
        backgroundStarts++
        RLog.d(LogEvent.DIAG_SERVICE_STARTED)
        appScope.launch {
            // visibility is checked after the wait, so returning to foreground in the meantime
            // skips this reconnect.
            launchWipe.await()
            if (!inForeground && background.keepsConnection()) connection.networkRestored()
        }
    }

    // servico parado: se ainda estivermos invisiveis, a operacao de rede encerra
    // e comeca o periodo de tolerancia
    fun backgroundServiceStopped() {
        background.serviceStopped()
        RLog.d(LogEvent.DIAG_SERVICE_STOPPED)
        // with the service gone, a pending network restore or loss is dropped, and a 25 s grace
        // starts unless one is already running.
        if (!inForeground) networkJob?.cancel()
        if (!inForeground && graceJob?.isActive != true) startBackgroundGrace()
    }

    fun afterCall() {
        // a running grace is left alone, so its timer is not reset.
        if (!inForeground && graceJob?.isActive != true) startBackgroundGrace()
    }

    // fecha a conexao depois de 25 s em background
    private fun startBackgroundGrace() {
        // cancelling first keeps at most one grace timer; the condition is passed as a lambda, so
        // it is evaluated when closeAfterBackgroundGrace calls it, not now.
        graceJob?.cancel()
        graceJob = appScope.launch {
            closeAfterBackgroundGrace(
                { !inForeground && !background.keepsConnection() },
                25_000L,
                { connection.networkLost() },
            )
        }
    }

    internal fun watchAppAndNetwork() {
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // stops a pending close from dropping the connection just after the app becomes
                // visible.
                graceJob?.cancel()
                graceJob = null
                RLog.d(LogEvent.DIAG_FOREGROUND)
                inForeground = true
                applyCoverTraffic()
                applyKeepalive()
                background.refresh()

                // the handle is passed on to resumeAfterStart.
                val trustRefresh = appScope.launch(Dispatchers.IO) {
                    trustRefreshed()
                }
                appScope.launch(Dispatchers.IO) { refreshOnStart() }

                // reads launched before it is set below, so the first start after process launch
                // does not sync here.
                if (launched && settings.onboardingComplete) appScope.launch(Dispatchers.IO) { syncOnStart() }
                val backgroundForMs = backgroundSinceMs?.let {
                    SystemClock.elapsedRealtime() - it
                }
                // cleared before the early returns, so a later start never measures from a stale
                // stop time.
                backgroundSinceMs = null

                // aparelho novo, ainda sem onboarding concluido
                if (!settings.onboardingComplete) return

                // na primeira subida do processo, so continua com nome de exibicao definido
                val firstLaunch = !launched
                launched = true
                // only the first start needs a display name; later starts resume even without one.
                if (firstLaunch && settings.displayName.isNullOrBlank()) return
                appScope.launch {
                    resumeAfterStart(trustRefresh, backgroundForMs)
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                RLog.d(LogEvent.DIAG_BACKGROUND)
                // the isInitialized checks avoid creating the recorder or player just to stop
                // them.
                if (recorderLazy.isInitialized()) voiceRecorder.cancel()
                if (playerLazy.isInitialized()) voicePlayer.stop()
                inForeground = false
                applyCoverTraffic()
                applyKeepalive()
                backgroundSinceMs = SystemClock.elapsedRealtime()
                // the grace starts either way; its condition decides later whether the connection
                // closes.
                if (!background.keepsConnection()) networkJob?.cancel()
                startBackgroundGrace()
            }
        }
        lifecycleObserver = observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)

        val cm = context.getSystemService(ConnectivityManager::class.java)
        // initial state comes from whether an active network exists at registration time.
        network = NetworkWatch(cm.activeNetwork != null)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // callbacks hand off to appScope; networkChanged is synchronized, so concurrent
            // changes run one at a time.
            override fun onAvailable(network: Network) { appScope.launch { networkChanged(true) } }
            override fun onLost(network: Network) { appScope.launch { networkChanged(false) } }
        }
        networkCallback = callback
        cm.registerDefaultNetworkCallback(callback)
    }

    fun shutdown() {
        // the lifecycle and network callbacks are removed before the jobs and scopes are
        // cancelled.
        lifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        lifecycleObserver = null
        networkCallback?.let {
            try {
                context.getSystemService(ConnectivityManager::class.java)
                    .unregisterNetworkCallback(it)
            } catch (_: IllegalArgumentException) {
                // callback ja nao registrado
            }
        }
        networkCallback = null
        networkJob?.cancel()
        graceJob?.cancel()
        graceJob = null
        dispatcher.retire()
        if (callVideoLazy.isInitialized()) callVideo.close()
        if (recorderLazy.isInitialized()) voiceRecorder.cancel()
        if (playerLazy.isInitialized()) voicePlayer.stop()
        mediaMemory.clear()
        disappearing.stop()
        connection.shutdown()
        recoveryScope.cancel()
        keyChangesScope.cancel()
        appScope.cancel()
        // the stores are closed only after every scope has been cancelled.
        stores.closeForWipe()
        // limpa a area de transferencia somente se o conteudo for nosso
        clipboard.clearIfOurs()
    }

    // reage a mudanca de rede: em foreground, ou com o servico mantendo a conexao,
    // religa ou derruba a conexao depois de um breve intervalo
    @Synchronized
    internal fun networkChanged(up: Boolean) {
        RLog.d(if (up) LogEvent.DIAG_NETWORK_UP else LogEvent.DIAG_NETWORK_DOWN)
        val transition = network.changed(up)
        // an earlier pending job is cancelled even if no new one is scheduled, so a loss at 0 ms
        // followed by a restore at 800 ms cancels the loss before its 1500 ms delay ends.
        networkJob?.cancel()
        if ((inForeground || background.keepsConnection()) &&
            settings.onboardingComplete && transition
        ) {
            networkJob = appScope.launch {
                launchWipe.await()
                delay(1500)
                // rechecked after the delay, because the app may have gone to background in the
                // meantime.
                if (inForeground || background.keepsConnection()) {
                    if (up) connection.networkRestored() else connection.networkLost()
                }
            }
        }
    }

    companion object {
        // um core por processo
        private val processCore: CoreApi by lazy { NativeCore() }
    }

    private inner class Stores(val db: PelteTecDatabase) {
        /**
         * one Purge instance is shared by the other stores; requests uses contacts and messages,
         * so these lines must keep this order.
         */
        val purge = Purge(db)
        val messages = MessageStore(db, sealer, purge)
        val contacts = ContactService(db, core, purge = purge)
        val requests = RequestService(db, core, contacts, messages, sealer, purge)
    }

}
