package net.peltetec.client.service.keys

/** One global lock serializing AndroidKeyStore operations. */
internal object KeystoreOps {
    @PublishedApi
    internal val LOCK = Any()

    inline fun <T> serial(block: () -> T): T = synchronized(LOCK) { block() }
}
