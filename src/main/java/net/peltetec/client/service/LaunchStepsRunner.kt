/*
 * Runs each launch step in turn, ignoring its key.
 */
package net.peltetec.client.service

internal suspend fun AppGraph.runLaunchSteps() {
    launchSteps.forEach { (_, step) -> step() }
}
