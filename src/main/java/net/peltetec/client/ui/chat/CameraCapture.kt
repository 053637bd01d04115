package net.peltetec.client.ui.chat

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Full-screen camera for taking a photo for the chat.
 *
 * The capture use cases are unbound when this leaves the composition or the
 * lens changes, and the camera counts as released once the lifecycle stops,
 * the user closes it or the composable is disposed. Capture paths re-check
 * that state before running, so a late shutter or a stream callback never
 * re-enables a released camera.
 */
@Composable
internal fun CameraCapture(
    onCaptured: (ByteArray) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The latest lambdas are read without restarting the effects that call them.
    val captured by rememberUpdatedState(onCaptured)
    val close by rememberUpdatedState(onClose)

    var lens by remember { mutableStateOf(CameraState.defaultLens) }
    var flash by remember { mutableStateOf(CameraState.defaultFlash) }
    var ready by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var hasFlash by remember { mutableStateOf(false) }
    var canFlip by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var captureFailed by remember { mutableStateOf(false) }
    var bindingOpenedBefore by remember { mutableStateOf(false) }
    // Read on the capture thread as well as the main thread, which is why this is an atomic flag
    // and not Compose state. Once it is set, nothing in this screen clears it.
    val released = remember { AtomicBoolean(false) }
    // Held from the tap that starts a capture until its result or error is handled on the main
    // thread. Every exit path of shutter() must clear it, or the shutter stays locked.
    val capturing = remember { AtomicBoolean(false) }
    val uses = remember { CaptureUses() }

    val previewView = remember {
        PreviewView(context).apply {
            // COMPATIBLE renders the preview through a TextureView.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // Provider listeners and capture results are delivered here so that state writes happen on the
    // main thread.
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }

    // The lifecycle stopped: flag the camera released first and only then
    // report the close. The flag makes a late shutter or a binding that
    // resolves after this see released state and stand down.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        released.set(true)
        close()
    }

    // This is keyed on Unit, so it fires only when the screen leaves composition, not on a lens
    // flip.
    DisposableEffect(Unit) {
        onDispose { released.set(true) }
    }

    DisposableEffect(lens) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // Set by onDispose. It keeps a provider that resolves after a flip or exit from binding
        // the stale lens.
        var cancelled = false
        var boundCamera: Camera? = null
        // One gate per binding; it is told whether a binding was opened before.
        val gate = ShutterGate(
            bindingOpenedBefore,
            SystemClock.elapsedRealtime()
        )
        // Every later binding of this screen, such as after a flip, passes true to its gate.
        bindingOpenedBefore = true
        val previewStreamObserver = Observer<PreviewView.StreamState> { state ->
            val streaming = gate.onStream(
                state == PreviewView.StreamState.STREAMING,
                SystemClock.elapsedRealtime()
            )
            // A stream callback must not re-enable a released camera.
            ready = streaming && !released.get() && uses.capture != null
        }
        // Re-check readiness once the grace period has passed.
        val graceHandler = Handler(Looper.getMainLooper())
        val liftCover = Runnable {
            ready = gate.ready(SystemClock.elapsedRealtime()) &&
                !released.get() && uses.capture != null
        }
        // If no new stream callback arrives, readiness is re-evaluated once the gate's fallback
        // time has passed.
        graceHandler.postDelayed(liftCover, ShutterGate.FALLBACK_MS)
        // The shutter stays disabled until the new binding reports readiness.
        ready = false
        failed = false
        providerFuture.addListener({
            if (cancelled || released.get()) return@addListener
            try {
                val provider = providerFuture.get()
                val hasBack = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                val hasFront = provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
                // Flip is offered only when both a back and a front camera exist.
                canFlip = hasBack && hasFront
                // A requested front lens that is absent falls back to the back lens, and a missing
                // back lens falls back to the front. With neither, the screen shows the failure
                // text.
                val selector = when {
                    lens == CameraState.Lens.FRONT && hasFront -> CameraSelector.DEFAULT_FRONT_CAMERA
                    hasBack -> CameraSelector.DEFAULT_BACK_CAMERA
                    hasFront -> CameraSelector.DEFAULT_FRONT_CAMERA
                    else -> {
                        failed = true
                        return@addListener
                    }
                }
                val preview = Preview.Builder().build()
                    .also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val imageCapture = ImageCapture.Builder()
                    // Latency over quality.
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setFlashMode(flash.toFlashMode())
                    .setTargetRotation(
                        previewView.display?.rotation ?: Surface.ROTATION_0
                    )
                    .build()
                // These are set before binding so the catch can clear them if bindToLifecycle
                // throws. The stream observer also relies on capture being non-null.
                uses.preview = preview
                uses.capture = imageCapture
                val camera = provider.bindToLifecycle(
                    lifecycleOwner, selector, preview, imageCapture
                )
                boundCamera = camera
                hasFlash = camera.cameraInfo.hasFlashUnit()
                // The observer is removed in onDispose, so each binding has at most one
                // registered.
                previewView.previewStreamState.observe(lifecycleOwner, previewStreamObserver)
            } catch (e: Exception) {
                // A failing camera driver becomes the fallback message,
                // never an unhandled crash.
                uses.preview = null
                uses.capture = null
                failed = true
            }
        }, mainExecutor)
        onDispose {
            // Runs on the flip as well as on leaving the page.
            cancelled = true
            // A timer left over from the previous binding could otherwise set ready while the new
            // lens has not bound yet.
            graceHandler.removeCallbacks(liftCover)
            ready = false
            previewView.previewStreamState.removeObserver(previewStreamObserver)
            // The use cases are cleared before unbinding, so a shutter tap or stream callback
            // during teardown already sees no capture.
            val toUnbind = listOfNotNull(uses.preview, uses.capture)
            uses.preview = null
            uses.capture = null
            try {
                // Never `get()` an unfinished future here: composition must
                // not block on the camera driver.
                if (toUnbind.isNotEmpty() && providerFuture.isDone) {
                    providerFuture.get().unbind(*toUnbind.toTypedArray())
                }
            } catch (_: Exception) {
                // Nothing to release.
            }
            boundCamera = null
        }
    }

    fun shutter() {
        val capture = uses.capture
        // All four conditions are re-checked here because the tap may come after a release or
        // teardown.
        if (!ready || failed || capture == null || released.get()) return
        // One capture at a time: the atomic swap lets exactly one tap pass.
        if (!capturing.compareAndSet(false, true)) return
        busy = true
        captureFailed = false
        // The display can be unknown; fall back to the natural rotation.
        capture.targetRotation = previewView.display?.rotation ?: Surface.ROTATION_0
        // The flash choice may have changed since binding, so it is applied on every shot.
        capture.flashMode = flash.toFlashMode()
        try {
            capture.takePicture(
                captureExecutor,
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        var raw: ByteArray? = null
                        var encoded: ByteArray? = null
                        try {
                            // After a release the plane is not copied, so the result is null.
                            // Because the camera is released, the null is not reported as a
                            // failure.
                            if (!released.get()) {
                                val buffer = image.planes[0].buffer
                                raw = ByteArray(buffer.remaining())
                                buffer.get(raw)
                                encoded = CameraJpeg.upright(raw, image.imageInfo.rotationDegrees)
                            }
                        } catch (_: Exception) {
                            // A failed encode lands as the error branch below
                            // instead of stranding the shutter.
                            encoded = null
                        } catch (e: OutOfMemoryError) {
                            // Same for an encode that ran out of memory.
                            encoded = null
                        } finally {
                            // The raw plane copy is scrubbed unless the
                            // encoder handed it back as the result.
                            if (raw != null && raw !== encoded) raw.fill(0)
                            // The proxy is closed in every case, including a failed encode, so its
                            // buffer goes back to the camera.
                            image.close()
                        }
                        // This is a stable copy for the main-thread lambda, since encoded is a
                        // var.
                        val result = encoded
                        // Compose state and the captured callback are touched only on the main
                        // thread.
                        mainExecutor.execute {
                            // Capture state is cleared only here, on the main
                            // thread.
                            capturing.set(false)
                            busy = false
                            when {
                                result == null -> {
                                    // A null result after a release is ignored rather than shown
                                    // as a failure.
                                    if (!released.get()) captureFailed = true
                                }
                                // A frame arriving after the release is
                                // scrubbed instead of shipped.
                                released.get() -> result.fill(0)
                                else -> captured(result)
                            }
                        }
                    }

                    override fun onError(exception: ImageCaptureException) {
                        mainExecutor.execute {
                            capturing.set(false)
                            busy = false
                            // A capture cancelled because the camera was
                            // released is not shown as a failure.
                            if (!released.get()) captureFailed = true
                        }
                    }
                }
            )
        } catch (e: Exception) {
            // takePicture threw before any callback was queued, so the lock is released here
            // instead.
            capturing.set(false)
            busy = false
            captureFailed = true
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize()
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(16.dp)
        ) {
            // Close — always enabled.
            IconButton(
                onClick = {
                    // Flag first, report second, so a late frame is never
                    // shipped after the close.
                    released.set(true)
                    close()
                },
                modifier = Modifier.align(Alignment.TopStart).testTag("camera.close"),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Close camera",
                    tint = Color.White
                )
            }

            // Flash — only where the hardware has one.
            if (hasFlash && !failed) {
                IconButton(
                    onClick = { flash = CameraState.nextFlash(flash) },
                    modifier = Modifier.align(Alignment.TopEnd).testTag("camera.flash"),
                ) {
                    val icon = when (flash) {
                        CameraState.Flash.OFF -> Icons.Filled.FlashOff
                        CameraState.Flash.ON -> Icons.Filled.FlashOn
                        CameraState.Flash.AUTO -> Icons.Filled.FlashAuto
                    }
                    Icon(
                        icon,
                        contentDescription = CameraState.flashLabel(flash),
                        tint = Color.White
                    )
                }
            }

            // When both flags are set, the camera-start failure text wins.
            if (failed || captureFailed) {
                Text(
                    text = if (failed) {
                        "The camera could not start"
                    } else {
                        "Couldn't prepare this photo"
                    },
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center).testTag("camera.failed")
                )
            }

            // Shutter — enabled only when ready, idle and not failed.
            val shutterReady = ready && !busy && !failed
            val shutterColor = Color.White.copy(alpha = if (shutterReady) 1f else 0.4f)
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .size(72.dp)
                    .border(4.dp, shutterColor, CircleShape)
                    .padding(8.dp)
                    .background(shutterColor, CircleShape)
                    .clickable(enabled = shutterReady) { shutter() }
                    .semantics {
                        contentDescription = "Take photo"
                        role = Role.Button
                    }
                    .testTag("camera.shutter")
            )

            // Flip — a device without a second lens has nothing to flip to.
            if (canFlip && !failed) {
                // Flipping is blocked during a capture because the lens change disposes the
                // binding the capture is running on.
                IconButton(
                    onClick = { lens = CameraState.flip(lens) },
                    modifier = Modifier.align(Alignment.BottomEnd).testTag("camera.flip"),
                    enabled = !busy,
                ) {
                    Icon(
                        Icons.Filled.Cameraswitch,
                        contentDescription = "Flip camera",
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/**
 * Core size 0 and maximum 1 with an unbounded queue means captures run one after another on a
 * single thread, which ends after 5 idle seconds.
 */
private val captureExecutor by lazy {
    // At most one capture thread, released when idle; never the main thread.
    ThreadPoolExecutor(
        0, 1,
        5, TimeUnit.SECONDS,
        LinkedBlockingQueue()
    ).apply { allowCoreThreadTimeOut(true) }
}

/**
 * Maps the screen's flash setting to the ImageCapture constant. It is used at build time and again
 * on each shot.
 */
private fun CameraState.Flash.toFlashMode(): Int = when (this) {
    CameraState.Flash.OFF -> ImageCapture.FLASH_MODE_OFF
    CameraState.Flash.ON -> ImageCapture.FLASH_MODE_ON
    CameraState.Flash.AUTO -> ImageCapture.FLASH_MODE_AUTO
}
