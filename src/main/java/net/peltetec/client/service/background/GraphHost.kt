package net.peltetec.client.service.background

import net.peltetec.client.service.AppGraph

/**
 * The application that holds the process's graph; services, receivers and activities the system
 * starts on their own reach the graph through it.
 */
interface GraphHost {
    val graph: AppGraph
}
