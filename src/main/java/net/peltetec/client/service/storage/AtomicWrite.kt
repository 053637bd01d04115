/*
 * The three results of atomicWrite: durable, renamed without a directory sync, or failed.
 */
package net.peltetec.client.service.storage

internal enum class AtomicWrite {
    DURABLE,

    NOT_SYNCED,

    FAILED,
}
