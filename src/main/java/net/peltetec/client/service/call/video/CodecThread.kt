package net.peltetec.client.service.call.video

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Жизненный цикл рабочего потока кодека.
 * Проверять живость нужно через [live], а не по одному `isAlive`/`running`.
 */
internal object CodecThread {
    /** Нить должна существовать, быть жива и помечена активной. */
    fun live(running: AtomicBoolean?, thread: Thread?): Boolean =
        running?.get() == true && thread?.isAlive == true

    /**
     * Сбрасывает флаг и ждёт завершения нити до [joinMs]. Возвращает false,
     * если нить после ожидания ещё жива. Из самой нити join не выполняется.
     */
    fun stop(thread: Thread?, running: AtomicBoolean?, joinMs: Long = 2000): Boolean {
        // Clear the flag before joining, so the loop can see it and exit during the wait.
        running?.set(false)
        // A null thread has nothing to wait for. Joining itself would only stall until timeout, so
        // both cases count as stopped.
        if (thread == null || thread === Thread.currentThread()) return true
        // join gives up after joinMs, so the thread may still be running afterwards.
        thread.join(joinMs)
        return !thread.isAlive
    }
}
