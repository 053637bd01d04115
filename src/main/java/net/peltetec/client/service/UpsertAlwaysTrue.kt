/*
 * Supplies a gate lambda that returns true on every call.
 */
package net.peltetec.client.service

internal val UpsertAlwaysTrue: () -> Boolean = { true }
