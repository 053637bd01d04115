/*
 * Reports the network as lost to the graph's change handler.
 */
package net.peltetec.client.service

fun AppGraph.watchNetworkLost() = networkChanged(false)
