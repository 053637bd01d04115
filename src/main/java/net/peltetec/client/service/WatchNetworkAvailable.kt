/*
 * Reports the network as available to the graph's change handler.
 */
package net.peltetec.client.service

fun AppGraph.watchNetworkAvailable() = networkChanged(true)
