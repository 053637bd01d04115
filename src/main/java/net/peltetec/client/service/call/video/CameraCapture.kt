/*
 * Publishes camera video by binding a CameraX Preview, on the main looper, to a lifecycle owner
 * private to this object. The preview draws into a Surface built on the texture returned by
 * gl.start(size). open() waits for the camera provider, creates the texture and surface, and binds
 * synchronously through runOnMain. setCaptureSize() rebinds asynchronously at the new size.
 * close() unbinds, destroys the owner and releases the surface. Camera error states reach onError,
 * and transform changes update sensor and call onRotation.
 */
package net.peltetec.client.service.call.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Real-device video publisher: a CameraX preview into the shared GL fan-out texture, bound to a
 * private lifecycle owner.
 */
class CameraCapture(
    private val context: Context,
    private val gl: FanOutSession,
    private val onError: () -> Unit,
    private val onRotation: () -> Unit = {},
) : CameraSession {

    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private val main = Handler(Looper.getMainLooper())
    // Private lifecycle owner: resumed on open, destroyed on close.
    private val owner =
        object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle
                get() = registry
        }
    // This is read by main-looper callbacks and posted rebinds as well as by the caller's thread.
    @Volatile private var opened = false
    private var size = Size(1280, 720)
    private var front = true
    // The transformation listener writes this on the main executor. It becomes 0 when the surface
    // already carries the camera transform.
    @Volatile private var sensor = 90
    private var texture: SurfaceTexture? = null
    private var cameraSurface: Surface? = null

    override fun open(front: Boolean): Boolean {
        // While open, calling again returns true without applying the new front value.
        if (opened) return true
        this.front = front
        return try {
                // This blocks the calling thread for up to ten seconds. A timeout or failure
                // throws, and the catch below closes and returns false.
                val provider = ProcessCameraProvider.getInstance(context).get(10, TimeUnit.SECONDS)
                // Stored before binding so close() can release them if binding fails.
                val textureForCamera = gl.start(size)
                val gate = Surface(textureForCamera)
                this.provider = provider
                this.texture = textureForCamera
                cameraSurface = gate
                // The AtomicReference carries the bind result back from the main-looper block. If
                // runOnMain gives up after ten seconds, the result is still false and open()
                // closes.
                val bound = AtomicReference(false)
                runOnMain {
                    owner.registry.currentState = Lifecycle.State.RESUMED
                    bound.set(bind(provider, gate))
                }
                opened = bound.get()
                if (!opened) close()
                opened
            } catch (_: Exception) {
                close()
                false
            }
    }

    private fun bind(p: ProcessCameraProvider, gate: Surface): Boolean =
        try {
            // Replace the previous preview with a new one at the current size.
            preview?.let { p.unbind(it) }
            // The preview uses the current size field, which setCaptureSize may have changed since
            // open.
            val nextPreview = Preview.Builder().setTargetResolution(size).build()
            nextPreview.setSurfaceProvider { request ->
                request.setTransformationInfoListener(ContextCompat.getMainExecutor(context)) { info ->
                    // No extra rotation when the surface already carries the camera transform.
                    sensor = if (info.hasCameraTransform()) 0 else info.rotationDegrees
                    onRotation()
                }
                // This surface is created and released by this class, in close(), not by the
                // request.
                request.provideSurface(gate, ContextCompat.getMainExecutor(context)) { }
            }
            val camera =
                p.bindToLifecycle(
                    owner,
                    if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
                    nextPreview,
                )

            // Existing observers tied to owner are removed first, so repeated binds do not stack
            // error observers on the camera state.
            camera.cameraInfo.cameraState.removeObservers(owner)
            camera.cameraInfo.cameraState.observe(owner) { state ->
                if (opened && state.error != null) onError()
            }
            preview = nextPreview
            true
        } catch (_: Exception) {
            false
        }

    override fun setCaptureSize(size: Size) {
        // The size is stored even when closed, so the next open() binds at it.
        this.size = size
        if (!opened) return
        val p = provider ?: return
        val gate = cameraSurface ?: return
        // opened is checked again when the post runs, so a close() in between turns the rebind
        // into a no-op. A failed rebind is reported through onError.
        main.post { if (opened && !bind(p, gate)) onError() }
    }

    override fun close() {
        // Cleared first so a rebind already posted to the main looper does nothing.
        opened = false
        val p = provider
        val active = preview
        // The main-looper hop is skipped when nothing was ever obtained or bound.
        if (p != null || active != null) {
            runOnMain {
                active?.let { p?.unbind(it) }
                owner.registry.currentState = Lifecycle.State.DESTROYED
            }
        }
        preview = null
        provider = null
        texture = null
        // The surface is released only after the unbind above has run, or after runOnMain has
        // waited its full ten seconds.
        cameraSurface?.release()
        cameraSurface = null
    }

    override fun sensorRotation(): Int = sensor

    // Runs the block on the main looper, waiting up to ten seconds when called from another thread.
    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs inline. Posting it and waiting on the latch there
        // would block the very looper that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        val latch = CountDownLatch(1)
        main.post { try { block() } finally { latch.countDown() } }
        // The await result is not checked. After ten seconds the caller continues whether or not
        // the block has run.
        latch.await(10, TimeUnit.SECONDS)
    }
}
