package net.peltetec.client.ui.chat

/**
 * dontShowAgain and saveAs are fixed when built; invoke suspends until saveFlow.confirm returns.
 */
internal class ConfirmSaveAction(
    private val saveFlow: SaveFlow,
    private val dontShowAgain: Boolean,
    private val saveAs: (String, String) -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke(): Unit {
        saveFlow.confirm(dontShowAgain, saveAs)
    }
}
