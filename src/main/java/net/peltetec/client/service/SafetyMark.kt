package net.peltetec.client.service

import net.peltetec.client.core.SafetyMarkResult

/** The outcome of a mark attempt. [errorText] is user-facing copy, present for every non-[SafetyMarkResult.OK]. */
data class SafetyMark(
    val result: SafetyMarkResult,
    val errorText: String?,
    /**
     * Set when the mark was accepted while the contact had a recorded key mismatch.
     * False for a normal mark.
     */
    val markedOverMismatch: Boolean = false,
)
