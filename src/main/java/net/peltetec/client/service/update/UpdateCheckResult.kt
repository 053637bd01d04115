/*
 * An update check's outcome: up to date, an available update with its info, or an error with an
 * optional reason.
 */
package net.peltetec.client.service.update

sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult
    data class UpdateAvailable(val info: UpdateInfo) : UpdateCheckResult
    data class Error(val reason: String?) : UpdateCheckResult
}
