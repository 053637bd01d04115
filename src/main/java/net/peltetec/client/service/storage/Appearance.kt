/*
 * Enumerates three appearance values: LIGHT, DARK and SYSTEM.
 */
package net.peltetec.client.service.storage

enum class Appearance {
    LIGHT,
    DARK,
    SYSTEM,
}
