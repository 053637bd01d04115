package net.peltetec.client

import android.app.Application
import net.peltetec.client.core.PelteTecCore
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.background.GraphHost

class PelteTecApplication : Application(), GraphHost {

  override lateinit var graph: AppGraph
    private set

  override fun onCreate() {
    super.onCreate()
    PelteTecCore.load()
    graph = AppGraph(this)
    graph.start()
  }

  /**
   * Shut down the current graph and start a fresh one in the same process.
   */
  fun rebuildGraph() {
    // The old graph is shut down before the new one is built, so the two never run together.
    graph.shutdown()
    graph = AppGraph(this)
    graph.start()
  }
}
