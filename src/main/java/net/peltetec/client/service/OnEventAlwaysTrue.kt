package net.peltetec.client.service

/**
 * Returns true on every call and reads no state.
 */
internal val OnEventAlwaysTrue: () -> Boolean = { true }
