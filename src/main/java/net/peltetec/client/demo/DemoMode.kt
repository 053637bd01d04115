package net.peltetec.client.demo

import android.content.Context
import android.content.Intent
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.model.CallUi
import net.peltetec.client.model.ComposerState
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.storage.KeyValueStore
import net.peltetec.client.ui.chat.Pending

/**
 * Demo hooks. In this build every hook is a no-op: nothing blocks, and the
 * shown states are the real ones.
 */
object DemoMode {
    fun onLaunch(context: Context, graph: AppGraph, intent: Intent?) {}
    /**
     * Always null, so no pending item is ever injected for review.
     */
    fun reviewPending(context: Context): Pending? = null
    /**
     * Always false, so connecting is never held back.
     */
    fun blocksConnect(kv: KeyValueStore): Boolean = false
    /**
     * The real state is returned unchanged, as it also is for call and composer.
     */
    fun shownConnection(@Suppress("UNUSED_PARAMETER") kv: KeyValueStore, real: ConnectionState): ConnectionState = real

    fun shownCall(@Suppress("UNUSED_PARAMETER") kv: KeyValueStore, real: CallUi?): CallUi? = real
    fun shownComposer(@Suppress("UNUSED_PARAMETER") kv: KeyValueStore, real: ComposerState): ComposerState = real
}
