package net.peltetec.client.ui

import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.LocalContext
import java.util.function.Consumer

/**
 * Draws [content] only while the screen is not being recorded, for secrets such as QR codes and
 * safety numbers. The content is still laid out, so nothing moves when it is hidden. Before
 * Android 15 there is no way to tell, and the content always shows.
 */
@Composable
fun HiddenWhileRecorded(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val context = LocalContext.current
    var recorded by remember { mutableStateOf(false) }
    if (Build.VERSION.SDK_INT >= 35) {
        DisposableEffect(context) {
            val wm = context.getSystemService(WindowManager::class.java)
            val callback = Consumer<Int> { state ->
                recorded = state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
            }
            // The registration reports the current state; later changes arrive through the callback.
            recorded = wm.addScreenRecordingCallback(context.mainExecutor, callback) ==
                WindowManager.SCREEN_RECORDING_STATE_VISIBLE
            onDispose { wm.removeScreenRecordingCallback(callback) }
        }
    }
    Box(modifier.drawWithContent { if (!recorded) drawContent() }) {
        content()
    }
}
