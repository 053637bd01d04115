package net.peltetec.client.core

/** Result of attempting a timer change. */
data class TimerChange(
    val code: Int,
    val current: Int,
    val applied: Boolean,
    val introDropped: String? = null,
) {
    /**
     * Hides every field, including introDropped, from logs and string output.
     */
    override fun toString() = "TimerChange(redacted)"
}
