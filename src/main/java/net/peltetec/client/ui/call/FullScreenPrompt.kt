package net.peltetec.client.ui.call

/**
 * Asks about full screen only when it isn't allowed yet and hasn't been asked before.
 */
object FullScreenPrompt {
    /**
     * True only when full screen is not allowed and nobody was asked.
     */
    fun shouldAsk(allowed: Boolean, asked: Boolean): Boolean = !allowed && !asked
}
