/*
 * Renders a text string as a code image from QrEncoder.bitmap on a white square, with a text
 * fallback when encoding returns null. CodeBitmap wraps the image in HiddenWhileRecorded.
 * PlainCode shows it at a fixed size, while CardCode fills the width, raises screen brightness and
 * opens a full-screen dialog on tap. The full flag in CardCode is its only state: a tap or
 * accessibility click sets it, and every dismiss path clears it. Brightness is overridden per
 * window and restored when the composable leaves composition.
 */
package net.peltetec.client.ui.qr

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import net.peltetec.client.ui.HiddenWhileRecorded

@Composable
fun FullBrightness() {
    // Outside an Activity context this returns early and leaves brightness unchanged.
    val activity = LocalContext.current as? Activity ?: return
    val window = activity.window ?: return
    DisposableEffect(window) {
        // The old brightness is read before the override so onDispose can put it back; the
        // attributes are reassigned, not only mutated, so the window applies them.
        val previous = window.attributes.screenBrightness
        window.attributes = window.attributes.apply { screenBrightness = 1f }
        onDispose { window.attributes = window.attributes.apply { screenBrightness = previous } }
    }
}

@Composable
private fun CodeBitmap(text: String, modifier: Modifier) {
    HiddenWhileRecorded(modifier) {
        CodeImage(text, Modifier.fillMaxSize())
    }
}

@Composable
private fun CodeImage(text: String, modifier: Modifier) {
    BoxWithConstraints(modifier.background(Color.White)) {
        // The bitmap matches the box width in physical pixels, at least 1 so a zero-width layout
        // never requests an empty bitmap; for example, 300.dp at density 2.0 gives 600 pixels.
        val pixels = with(LocalDensity.current) { maxWidth.roundToPx() }.coerceAtLeast(1)
        val image =
            remember(text, pixels) { QrEncoder.bitmap(text, pixels)?.asImageBitmap() }
        if (image == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("This code is too large to show.", color = Color.Black)
            }
        } else {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                filterQuality = FilterQuality.None,
            )
        }
    }
}

@Composable
fun PlainCode(text: String, size: Dp, contentDescription: String) {
    // The label goes on this outer node because the Image inside has a null description.
    CodeBitmap(text, Modifier.size(size).semantics(mergeDescendants = false) {
        this.contentDescription = contentDescription
    })
}

@Composable
fun CardCode(text: String, contentDescription: String) {
    var full by remember { mutableStateOf(false) }
    FullBrightness()
    CodeBitmap(
        text,
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .aspectRatio(1f)
            .clickable { full = true }
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
                // The custom action gives screen readers a descriptive label and returns true to
                // report the click as handled.
                onClick(label = "Shows the code full screen") { full = true; true }
            },
    )
    if (full) {
        Dialog(
            onDismissRequest = { full = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The dialog has its own window, so it needs its own brightness override
            FullBrightness()
            Box(
                Modifier.fillMaxSize().background(Color.White).clickable { full = false },
                contentAlignment = Alignment.Center,
            ) {
                CodeBitmap(
                    text,
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                        .aspectRatio(1f)
                        .semantics(mergeDescendants = false) {},
                )
                // The Done button adds a visible close target in the top-right corner.
                TextButton(
                    onClick = { full = false },
                    modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
                ) { Text("Done") }
            }
        }
    }
}
