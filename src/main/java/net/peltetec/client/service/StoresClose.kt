/*
 * A function value that closes the stores' database the normal way.
 */
package net.peltetec.client.service

internal val storesClose: (AppGraph.Stores) -> Unit = { it.db.close() }
