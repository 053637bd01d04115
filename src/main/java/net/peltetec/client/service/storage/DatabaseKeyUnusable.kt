/*
 * Signals that the database key cannot be used, with a fixed message.
 */
package net.peltetec.client.service.storage

class DatabaseKeyUnusable : IllegalStateException("database key unusable")
