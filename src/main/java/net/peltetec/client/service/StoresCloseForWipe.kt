/*
 * A function value that closes the stores' database through its wipe-specific close.
 */
package net.peltetec.client.service

internal val storesCloseForWipe: (AppGraph.Stores) -> Unit = { it.db.closeForWipe() }
