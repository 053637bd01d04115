/*
 * Shows a CameraX preview and feeds analysis frames to a reader, handing accepted text to a
 * callback. Both public composables delegate to QrCamera. The `once` flag decides whether the
 * camera stops after one code or keeps going. QrCamera remembers a stop flag, a single-thread
 * executor, a holder for the bound use cases, the reader and the provider future across
 * recompositions. Binding, frame analysis, delivery and teardown all check that one stop flag.
 * Binding and teardown both wait on the same provider future, on the main thread.
 */
package net.peltetec.client.ui.qr

import android.content.Context
import android.util.Size
import android.view.MotionEvent
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import net.peltetec.client.util.QrInput
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This zoom is clamped to the camera's range before it is applied. For example, a camera whose
 * zoom range is 1.0 to 1.0 gets 1.0.
 */
private const val START_ZOOM = 2.0f

private fun release(
    providerFuture: ListenableFuture<ProcessCameraProvider>,
    uses: ScannerUseCases,
) {
    // Unbinds only the use cases already stored, and does nothing if none are stored. Exceptions
    // are swallowed, so calling this twice does not throw: once mode calls it after a code and
    // again on dispose.
    try {
        listOfNotNull<UseCase>(uses.preview, uses.analysis).toTypedArray()
            .takeIf { it.isNotEmpty() }?.let { providerFuture.get().unbind(*it) }
    } catch (_: Exception) { }
}

private fun stopCamera(
    context: Context,
    providerFuture: ListenableFuture<ProcessCameraProvider>,
    uses: ScannerUseCases,
    executor: ExecutorService,
) {
    // Runs only after the provider future completes, so teardown never blocks while the provider
    // is still starting. The executor is shut down only after the use cases are unbound.
    providerFuture.addListener(
        {
            release(providerFuture, uses)
            executor.shutdown()
        },
        ContextCompat.getMainExecutor(context),
    )
}

/** Reads QR codes until the first accepted one, which is handed to [onCode]; the camera then stops. */
@Composable
fun QrScanner(onCode: (String) -> Unit, modifier: Modifier = Modifier) {
    QrCamera(onCode, modifier, once = true)
}

/**
 * A live camera preview that keeps reading and hands every accepted code to [onRaw], so a caller
 * can stay open after a code it doesn't want.
 */
@Composable
fun QrCameraPreview(modifier: Modifier = Modifier, onRaw: (String) -> Unit) {
    QrCamera(onRaw, modifier, once = false)
}

@Composable
private fun QrCamera(onCode: (String) -> Unit, modifier: Modifier, once: Boolean) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // This is the shared stop flag. Once it is true, no frame is read, no code is delivered and a
    // late provider callback binds nothing.
    val done = remember { AtomicBoolean(false) }
    // A single thread analyses frames one at a time, so the reader is never used concurrently.
    val executor = remember { Executors.newSingleThreadExecutor() }
    val uses = remember { ScannerUseCases() }
    val reader = remember { QrCppReader() }
    val providerFuture = remember { ProcessCameraProvider.getInstance(context) }

    // The effect is keyed on Unit, so it is disposed only when the composable leaves. Setting the
    // flag before teardown stops frames already in flight and posts already queued.
    DisposableEffect(Unit) {
        onDispose {
            done.set(true)
            stopCamera(context, providerFuture, uses, executor)
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            PreviewView(ctx).apply {
                providerFuture.addListener(
                    {
                        // If the composable was disposed before the provider was ready, nothing is
                        // bound.
                        if (done.get()) return@addListener
                        try {
                            val provider = providerFuture.get()
                            // Prefers the back camera, then the front one. With neither, nothing
                            // is bound and the preview stays blank.
                            val selector = when {
                                provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ->
                                    CameraSelector.DEFAULT_BACK_CAMERA
                                provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ->
                                    CameraSelector.DEFAULT_FRONT_CAMERA
                                else -> return@addListener
                            }

                            val preview = Preview.Builder().build().also {
                                it.setSurfaceProvider(surfaceProvider)
                            }
                            // Requests analysis frames near ANALYSIS_SIZE. The closest lower size
                            // is taken first, and a higher one only if no lower size exists.
                            val resolutionSelector = ResolutionSelector.Builder()
                                .setResolutionStrategy(
                                    ResolutionStrategy(
                                        ANALYSIS_SIZE,
                                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                                    ),
                                )
                                .build()
                            val analysis = ImageAnalysis.Builder()
                                .setResolutionSelector(resolutionSelector)
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build().also {
                                    it.setAnalyzer(executor) { image ->
                                        try {
                                            if (!done.get()) {
                                                // A null from accept means the read text is
                                                // rejected, and the frame is skipped.
                                                QrInput.accept(reader.read(image))?.let { text ->
                                                    if (!once) {
                                                        // A preview keeps the camera bound and
                                                        // delivers every code on the main thread.
                                                        ContextCompat.getMainExecutor(ctx).execute {
                                                            // The flag is checked again because dispose may run
                                                            // between posting this task and running it.
                                                            if (!done.get()) onCode(text)
                                                        }
                                                    // Only the first accepted code is delivered
                                                    } else if (done.compareAndSet(false, true)) {
                                                        // The camera is unbound on the main thread before
                                                        // the callback runs. The executor stays alive until
                                                        // dispose.
                                                        ContextCompat.getMainExecutor(ctx).execute {
                                                            release(providerFuture, uses)
                                                            onCode(text)
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (_: Exception) { }
                                        finally {
                                            // Each image must be closed, or the analysis stream
                                            // stops delivering new frames. This includes frames
                                            // that are skipped or that throw.
                                            image.close()
                                        }
                                    }
                                }
                            // The use cases are stored before binding so that release can unbind
                            // them later.
                            uses.preview = preview
                            uses.analysis = analysis

                            // Binding to the lifecycle owner also stops the camera whenever that
                            // lifecycle stops.
                            val camera = provider.bindToLifecycle(
                                lifecycleOwner,
                                selector,
                                preview,
                                analysis,
                            )
                            // If the zoom state is not yet known, no zoom is set. For example, a
                            // zoom range of 1.0 to 8.0 gives 2.0.
                            camera.cameraInfo.zoomState.value?.let { zs ->
                                camera.cameraControl
                                    .setZoomRatio(START_ZOOM.coerceIn(zs.minZoomRatio, zs.maxZoomRatio))
                            }
                            // Tap to focus
                            setOnTouchListener { v, ev ->
                                if (ev.action == MotionEvent.ACTION_UP) {
                                    // Converts the tap position in view coordinates into a
                                    // metering point for the camera.
                                    val point = meteringPointFactory.createPoint(ev.x, ev.y)
                                    camera.cameraControl.startFocusAndMetering(
                                        FocusMeteringAction.Builder(point).build(),
                                    )
                                    v.performClick()
                                }
                                // Returning true consumes every touch on the preview, not only
                                // taps.
                                true
                            }
                        } catch (_: Exception) { }
                    },
                    ContextCompat.getMainExecutor(ctx),
                )
            }
        },
    )
}

/**
 * This is the target for the analysis resolution only. The fallback rule above may pick a
 * different size.
 */
internal val ANALYSIS_SIZE = Size(1920, 1080)
