package net.peltetec.client.ui.chat

import kotlinx.coroutines.Job

/** Mutable bookkeeping for one mic hold. */
internal class MicHold {
    var job: Job? = null
    var started: Boolean = false
    var starting: Boolean = false
    /**
     * A fresh hold is active but neither starting nor started.
     */
    var active: Boolean = true
    var contactId: String = ""
}
