/*
 * If the background policy keeps the connection, this only logs that fact; otherwise it moves the
 * connection into background mode.
 */
package net.peltetec.client.service

import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

internal suspend fun AppGraph.backgroundGraceEnter() {
    if (background.keepsConnection()) RLog.d(LogEvent.DIAG_BACKGROUND_KEPT)
    else connection.enterBackground()
}
