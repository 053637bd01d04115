package net.peltetec.client

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import net.peltetec.client.service.background.GraphHost
import net.peltetec.client.ui.call.CallOverlay
import net.peltetec.client.ui.call.MicPermission
import net.peltetec.client.ui.call.rememberCallGate
import net.peltetec.client.ui.theme.PelteTecTheme

/**
 * The full-screen incoming-call screen, shown over the lock screen.
 *
 * The call overlay is shared (net.peltetec.client.ui.call.CallOverlay); this
 * activity decides only *where* it is shown, full screen above the lock, and
 * whether it answers:
 *
 *  - Opened with [EXTRA_ANSWER] set (and the mic permission granted), the
 *    activity answers the already-ringing call right away.
 *  - [minimise] puts it down without ending the call: it sends the user to
 *    the app.
 *
 * The call state lives above this activity, in the graph's call controller.
 */
class IncomingCallActivity : ComponentActivity() {
    /**
     * Bumped each time this activity answers a call on request, so the
     * [net.peltetec.client.ui.call.CallGate] is asked to offer the call full screen.
     */
    var answered by mutableIntStateOf(0)
        private set

    /**
     * Put the call down without ending it: bring the app forward and finish
     * this screen.
     */
    internal fun minimise() {
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another one.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // Finishing only closes this screen; the call itself lives in the graph's call controller
        // and keeps going.
        finish()
    }

    /**
     * Answer the ringing call when this activity was opened with [EXTRA_ANSWER]
     * and the mic permission is granted. Called from [onCreate] for the first
     * open and from [onNewIntent] for a re-display.
     */
    private fun answerIfAsked(intent: Intent) {
        // A missing extra reads as false, so only an explicit answer request answers. Without the
        // mic permission nothing is answered and [answered] stays unchanged.
        if (!intent.getBooleanExtra(EXTRA_ANSWER, false) ||
            !MicPermission.granted(this)
        ) {
            return
        }
        val graph = (application as GraphHost).graph
        // This runs on the graph's scope rather than this activity's, so the answer is not tied to
        // this screen's lifetime.
        graph.appScope.launch { graph.calls.answer() }
        // This is bumped as soon as the answer is launched, before it completes. A counter rather
        // than a flag lets a second answer via onNewIntent restart the effect that offers full
        // screen.
        answered++
    }

    /** Report the PiP mode to the call layer whenever it changes. */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        (application as GraphHost).graph.appScope.launch {
            (application as GraphHost).graph.calls.onPip(isInPictureInPictureMode)
        }
    }

    /**
     * Adopt the incoming intent so later reads see the *current* extras, then
     * honour its answer request.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        answerIfAsked(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Appear over the lock screen and wake the device.
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        // Hide our content from the recents thumbnail.
        setRecentsScreenshotEnabled(false)

        // The process graph carries the calls this screen shows.
        val graph = (application as GraphHost).graph

        // An answer request answers the already-ringing call now, on a first open only: a
        // recreated activity or a relaunch from recents still carries the old request.
        if (savedInstanceState == null &&
            (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
        ) {
            answerIfAsked(intent)
        }

        // A first-open answer has already bumped [answered] above, so the first composition offers
        // full screen.
        setContent {
            PelteTecTheme(dark = false) {
                val call by graph.calls.current.collectAsState()

                // Once there is no call any more, this surface is no longer wanted.
                LaunchedEffect(call == null) {
                    if (call == null) finish()
                }

                val gate = rememberCallGate(graph)

                // After an answer from this screen, ask the gate to offer the
                // call full screen.
                LaunchedEffect(answered) {
                    // Skips the initial value 0, when nothing was answered here.
                    if (answered > 0) gate.offerFullScreen()
                }

                CallOverlay(
                    graph = graph,
                    onMinimize = ::minimise,
                ) {}
            }
        }
    }

    companion object {
        /**
         * Boolean extra meaning "answer the ringing call now".
         */
        const val EXTRA_ANSWER = "net.peltetec.client.call.answer"

        /**
         * An intent that brings [IncomingCallActivity] forward in a new task,
         * optionally asking it to answer the ringing call.
         */
        fun intent(context: Context, answer: Boolean): Intent =
            Intent(context, IncomingCallActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                )
                .putExtra(EXTRA_ANSWER, answer)
    }
}
