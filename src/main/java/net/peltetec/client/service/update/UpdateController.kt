/*
 * Keeps the update state the UI observes: the pending update in available and the state of a
 * manual check in status. onLaunch calls the installer's cleanup with the installed version code
 * on the IO dispatcher, then runs the due-only check and publishes any update it finds. checkNow
 * maps the check result to a status. Download, install, permission and browser calls pass straight
 * through to the installer.
 */
package net.peltetec.client.service.update

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.peltetec.client.service.storage.SettingsStore

/**
 * Owns the update state; callers invoke functions and observe
 * [available] and [status].
 */
class UpdateController(
    private val settings: SettingsStore,
    private val installer: UpdateInstaller,
    private val check: suspend () -> UpdateCheckResult = { UpdateChecker.check() },
    private val checkIfDue: suspend (SettingsStore) -> UpdateCheckResult? =
        { UpdateChecker.checkIfDue(it) },
    private val installedVersionCode: Int = 14,
) {
    // Builds the installer from the application context and keeps the default check lambdas and
    // installed version code.
    constructor(context: Context, settings: SettingsStore) : this(
        settings,
        UpdateInstaller(context.applicationContext),
    )

    private val availableState = MutableStateFlow<UpdateInfo?>(null)
    val available: StateFlow<UpdateInfo?> = availableState.asStateFlow()

    private val statusState = MutableStateFlow(CheckStatus.IDLE)
    val status: StateFlow<CheckStatus> = statusState.asStateFlow()

    suspend fun onLaunch() {
        withContext(Dispatchers.IO) { installer.cleanup(installedVersionCode) }
        val result = checkIfDue(settings)
        if (result is UpdateCheckResult.UpdateAvailable) availableState.value = result.info
    }

    suspend fun checkNow() {
        // A check that is still running makes a second call return at once.
        if (statusState.value == CheckStatus.CHECKING) return
        statusState.value = CheckStatus.CHECKING
        try {
            when (val result = check()) {
                is UpdateCheckResult.UpdateAvailable -> {
                    availableState.value = result.info
                    // When an update is found, status goes back to IDLE and the update is
                    // published through available instead.
                    statusState.value = CheckStatus.IDLE
                }
                UpdateCheckResult.UpToDate -> statusState.value = CheckStatus.UP_TO_DATE
                is UpdateCheckResult.Error -> statusState.value = CheckStatus.FAILED
            }
        } finally {
            // If check() threw or was cancelled, status would stay CHECKING and the guard above
            // would block every later call, so it is reset here.
            if (statusState.value == CheckStatus.CHECKING) statusState.value = CheckStatus.IDLE
        }
    }

    fun dismiss() {
        availableState.value = null
    }

    fun canInstall(): Boolean = installer.canRequestInstalls()

    fun openInstallPermissionSettings() = installer.openInstallPermissionSettings()

    suspend fun download(info: UpdateInfo, onProgress: (Float?) -> Unit) =
        installer.download(info, onProgress)

    suspend fun install() = installer.install()

    /** The browser fallback is offered unless the download failed verification. */
    fun browserIsAnOption(e: Exception): Boolean =
        e !is UpdateInstaller.DownloadException || !e.verification

    fun openInBrowser(info: UpdateInfo) = installer.openInBrowser(info)
}
