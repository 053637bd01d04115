/*
 * Suspending callback that passes the export result URI, which may be null, to saveFlow.exported.
 */
package net.peltetec.client.ui.chat

import android.net.Uri

internal class DocumentExportAction(
    private val saveFlow: SaveFlow,
    private val uri: Uri?,
) : suspend () -> Unit {
    override suspend fun invoke(): Unit {
        saveFlow.exported(uri)
    }
}
