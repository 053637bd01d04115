package net.peltetec.client

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.peltetec.client.demo.DemoMode
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.storage.Appearance
import net.peltetec.client.ui.AppRoot
import net.peltetec.client.ui.theme.PelteTecTheme

class MainActivity : ComponentActivity() {

  /**
   * Read through the application on every access, so code running after rebuildGraph sees the new
   * graph rather than a stale one.
   */
  private val graph: AppGraph
    get() = (application as PelteTecApplication).graph

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // Keep app content out of the recent-apps screenshot.
    setRecentsScreenshotEnabled(false)
    // A relaunch from recents carries the original intent again; don't act on it twice.
    val launchedFromHistory = (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
    if (savedInstanceState == null && !launchedFromHistory) {
      handleLink(intent)
      handleNotificationTap(intent)
    }
    // Captured once for the composition below; a reset replaces this activity instead of
    // recomposing it with another graph.
    val graph = this.graph
    DemoMode.onLaunch(applicationContext, graph, intent)
    // Startup update check; skipped on recreation.
    if (savedInstanceState == null) {
      graph.appScope.launch { graph.updater.onLaunch() }
    }
    setContent {
      val setting by graph.appearance.collectAsState()
      val dark = when (setting) {
        Appearance.LIGHT -> false
        Appearance.DARK -> true
        Appearance.SYSTEM -> isSystemInDarkTheme()
      }
      PelteTecTheme(dark = dark) { AppRoot(graph, ::afterReset) }
    }
  }

  /**
   * Rebuild the graph after a reset, then open a fresh activity task.
   */
  private fun afterReset() {
    (application as PelteTecApplication).rebuildGraph()
    viewModelStore.clear()
    // CLEAR_TASK with NEW_TASK drops every activity in the task, so back navigation can't return
    // to screens built on the old graph.
    startActivity(
      Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    finish()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Tell the clipboard handling that the app is in the foreground again.
    if (hasFocus) {
      graph.clipboard.onForeground()
    }
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    // Launched on appScope so the call update isn't cancelled along with this activity.
    graph.appScope.launch { graph.calls.onPip(isInPictureInPictureMode) }
  }

  /**
   * Unlike onCreate, there is no history or saved-state check here: every delivered intent is
   * handled.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handleLink(intent)
    handleNotificationTap(intent)
  }

  /**
   * A tapped message notification carries the chat it belongs to. Hand it to
   * the graph, which reopens that chat.
   */
  private fun handleNotificationTap(intent: Intent?) {
    if (intent == null) return
    // getStringExtra gives null for an absent extra; both values are passed on unchecked.
    graph.openFromNotification(
      contactId = intent.getStringExtra("net.peltetec.client.openChat"),
      token = intent.getStringExtra("net.peltetec.client.openChatToken"),
    )
  }

  private fun handleLink(intent: Intent?) {
    if (intent?.action != Intent.ACTION_VIEW) return
    val uri = intent.dataString ?: return
    // Receiving the link may block, so keep it off the main thread.
    graph.appScope.launch(Dispatchers.IO) { graph.inbox.receive(uri) }
  }
}
