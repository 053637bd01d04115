package net.peltetec.client.service.call

/**
 * Текущее время по системным часам, в миллисекундах.
 */
internal object ClockMillis : () -> Long {
    /**
     * Wall-clock time, so values can jump when the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
