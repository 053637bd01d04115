package net.peltetec.client.ui.chat

/**
 * stop and saveAs are fixed when built; invoke suspends until saveFlow.confirm returns.
 */
internal class ConfirmSaveAction(
    private val saveFlow: SaveFlow,
    private val stop: Boolean,
    private val saveAs: (String, String) -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke(): Unit {
        saveFlow.confirm(stop, saveAs)
    }
}
