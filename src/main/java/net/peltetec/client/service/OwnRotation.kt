/*
 * Two read-only properties over the rotation state, which `OwnKeyRotation` reads from its store.
 */
package net.peltetec.client.service

/**
 * Read-only view of the own identity rotation: the current identity version and whether a
 * rotation is still owed (announced but not yet promoted).
 */
interface OwnRotation {
    val identityVersion: Int
    val rotationOwed: Boolean
}
