/*
 * Takes camera frames from a SurfaceTexture backed by an external OES texture and redraws each
 * frame into up to two window surfaces: an encoder target and a self-view preview. start spins up
 * a dedicated HandlerThread, builds an EGL context on it with a 1x1 pbuffer, and waits up to five
 * seconds for the texture to be ready; each frame callback then runs render on that same thread.
 * The setters may be called from any thread and only swap volatile Spec snapshots, which render
 * reads on each frame to create, switch or destroy the EGL window surface held in each Output.
 * Encoder frames are rate-limited by camera timestamp, while preview frames are rotated and
 * mirrored.
 */
package net.peltetec.client.service.call.video

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * onError is invoked on the render thread when latching or drawing a frame throws while the
 * session is still running.
 */
internal class GlFanOut(
    private val onError: () -> Unit = {},
) : FanOutSession {
    // Pairs an EGL window surface with the Surface it was created for, so draw can detect by
    // identity that the caller switched surfaces.
    private class Output {
        var egl: EGLSurface? = null
        var source: Surface? = null
    }

    // Replaced as a whole, so render gets a consistent surface and settings from a single volatile
    // read; fps is used only for the encoder, while mirrored and rotation are used only for the
    // preview.
    private data class Spec(
        val surface: Surface?,
        val fps: Int = 30,
        val mirrored: Boolean = false,
        val rotation: Int = 0,
    )

    // Gates the frame listener and onError; it is cleared when initGl fails and on release.
    @Volatile private var running = false
    @Volatile private var encoder = Spec(null)
    @Volatile private var self = Spec(null)

    // A non-null thread marks the session as started; thread, handler and texture are cleared
    // together in release.
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var texture: SurfaceTexture? = null

    // EGL and GL handles owned by the render thread; the sentinel values mean "not created", which
    // cleanupGl checks before destroying anything.
    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private var chosenConfig: EGLConfig? = null
    private var pbuffer: EGLSurface = EGL14.EGL_NO_SURFACE
    private var textureId = 0

    private var program = 0
    private var position = 0
    private var texCoord = 0
    private var transformLocation = 0

    private val encoderOut = Output()
    private val selfOut = Output()
    // Camera timestamp in nanoseconds of the last frame swapped to the encoder; 0 means none yet,
    // so the first frame always passes.
    private var lastEncoderTimestamp = 0L

    // cameraTransform is refreshed from the SurfaceTexture on every frame, and drawTransform is
    // reused scratch space so drawing allocates no matrices.
    private val cameraTransform = FloatArray(16)
    private val drawTransform = FloatArray(16)

    override fun start(cameraSize: Size): SurfaceTexture {
        check(thread == null) { "GL fan-out already started" }
        running = true
        // Counted down in finally, so the caller wakes on success and on failure alike.
        val ready = CountDownLatch(1)
        val renderThread = HandlerThread("peltetec-video-gl").also { thread = it }
        renderThread.start()
        val renderHandler = Handler(renderThread.looper).also { handler = it }
        renderHandler.post {
            try {
                initGl()
                texture = SurfaceTexture(textureId).apply {
                    setDefaultBufferSize(cameraSize.width, cameraSize.height)
                    // The listener is dispatched on renderHandler, so render runs on the thread
                    // whose EGL context is current; frames that arrive after release are dropped.
                    setOnFrameAvailableListener({ if (running) render() }, renderHandler)
                }
            } catch (_: Exception) {
                // Leaving texture null makes start tear the thread down and throw.
                running = false
            } finally {
                ready.countDown()
            }
        }
        ready.await(5, TimeUnit.SECONDS)
        // If init failed or did not finish within five seconds, texture is still null, so start
        // cleans up and throws.
        return texture ?: run {
            release()
            throw IllegalStateException("GL fan-out could not start")
        }
    }

    override fun setEncoderSurface(s: Surface?, fps: Int) {
        // Clamping keeps the frame spacing in render free of division by zero, e.g. 0 becomes 1
        // and 120 becomes 60; a null surface makes render destroy the encoder output on the next
        // frame.
        encoder = Spec(s, fps = fps.coerceIn(1, 60))
    }

    override fun setSelfSurface(s: Surface?, mirrored: Boolean, rotationDeg: Int) {
        // rotationDeg is not normalised and is passed straight to Matrix.rotateM.
        self = Spec(s, mirrored = mirrored, rotation = rotationDeg)
    }

    override fun release() {
        // Does nothing if the session was never started or has already been released.
        val renderThread = thread ?: return
        running = false
        // On the render thread, joining itself would block forever, so cleanup runs inline
        // instead.
        if (renderThread == Thread.currentThread()) {
            cleanupGl()
            renderThread.quitSafely()
        } else {
            // Cleanup is posted before quitSafely so it is queued ahead of the quit and still
            // runs; join waits at most two seconds, and the fields are cleared either way.
            handler?.post { cleanupGl() }
            renderThread.quitSafely()
            renderThread.join(2_000)
        }
        thread = null
        handler = null
        texture = null
    }

    // Must run on the render thread, because the context made current here stays bound to that
    // thread.
    private fun initGl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val major = IntArray(1)
        val minor = IntArray(1)
        check(EGL14.eglInitialize(display, major, 0, minor, 0))

        val configs = arrayOfNulls<EGLConfig>(1)
        val configCount = IntArray(1)
        // Asks for an ES2, 8-bit RGB config that supports both pbuffer and window surfaces and is
        // flagged recordable, so it can target a video encoder's input surface.
        val configAttributes = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT or EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE,
        )
        check(EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0) &&
            configCount[0] == 1)
        chosenConfig = configs[0]

        context = EGL14.eglCreateContext(
            display,
            configs[0],
            EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE),
            0,
        )
        // The 1x1 pbuffer gives the context a current surface before any window surface exists,
        // and again during cleanup.
        pbuffer = EGL14.eglCreatePbufferSurface(
            display,
            configs[0],
            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE),
            0,
        )
        check(EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context))

        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // SurfaceTexture needs an external OES texture, set here to linear filtering with clamped
        // edges.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )

        program = link(VERTEX, FRAGMENT)
        position = GLES20.glGetAttribLocation(program, "aPosition")
        texCoord = GLES20.glGetAttribLocation(program, "aTex")
        transformLocation = GLES20.glGetUniformLocation(program, "uTransform")
        // Identity until the first frame supplies the real camera matrix.
        Matrix.setIdentityM(cameraTransform, 0)
    }

    private fun render() {
        val source = texture ?: return
        try {
            // Latches the newest camera frame into textureId and fetches the matrix that maps the
            // quad's texture coordinates onto it.
            source.updateTexImage()
            source.getTransformMatrix(cameraTransform)
            val timestamp = source.timestamp
            // Read once, so the throttle, the draw and the cleanup below all use the same snapshot
            // even if setEncoderSurface races.
            val shared = encoder
            if (shared.surface != null) {
                // Throttle encoder frames to the requested frame rate.
                val spacing = 1_000_000_000L / shared.fps
                if (lastEncoderTimestamp == 0L || timestamp - lastEncoderTimestamp >= spacing) {
                    if (draw(shared, encoderOut, preview = false)) {
                        // The timestamp advances only when the swap succeeded, so a failed frame
                        // lets the next one through.
                        lastEncoderTimestamp = timestamp
                    }
                }
            }
            // The preview is drawn on every frame with no throttle.
            draw(self, selfOut, preview = true)

            // Outputs are torn down only after drawing, once their Spec has no surface.
            if (shared.surface == null) destroyOutput(encoderOut)
            if (self.surface == null) destroyOutput(selfOut)
        } catch (_: Exception) {
            // Errors that occur after release are swallowed.
            if (running) onError()
        }
    }

    private fun draw(spec: Spec, out: Output, preview: Boolean): Boolean {
        // Returns true only when a frame was actually swapped to the target.
        val targetSurface = spec.surface ?: return false
        // A different Surface object replaces the EGL window surface, and the old one is destroyed
        // first.
        if (out.source !== targetSurface) {
            destroyOutput(out)
            out.egl = EGL14.eglCreateWindowSurface(
                display,
                currentConfig(),
                targetSurface,
                intArrayOf(EGL14.EGL_NONE),
                0,
            )
            out.source = targetSurface
        }
        val outputSurface = out.egl ?: return false
        // Each output makes its own window surface current on the shared context before drawing.
        if (outputSurface == EGL14.EGL_NO_SURFACE ||
            !EGL14.eglMakeCurrent(display, outputSurface, outputSurface, context)
        ) {
            return false
        }

        // The viewport follows the consumer's actual surface size, so the frame fills it whatever
        // its resolution.
        val width = IntArray(1)
        val height = IntArray(1)
        EGL14.eglQuerySurface(
            display,
            outputSurface,
            EGL14.EGL_WIDTH,
            width,
            0,
        )
        EGL14.eglQuerySurface(
            display,
            outputSurface,
            EGL14.EGL_HEIGHT,
            height,
            0,
        )
        GLES20.glViewport(0, 0, width[0], height[0])
        // Only the preview is rotated and mirrored; the encoder gets the raw camera transform,
        // copied so a single array is uploaded.
        if (preview) {
            orientedTransform(
                cameraTransform,
                spec.rotation,
                spec.mirrored,
                drawTransform,
            )
        } else {
            System.arraycopy(cameraTransform, 0, drawTransform, 0, cameraTransform.size)
        }
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, drawTransform, 0)

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glEnableVertexAttribArray(texCoord)
        // A four-vertex triangle strip covering all of clip space, with texture corners in
        // matching order.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, VERTICES)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The swap result becomes the return value, which render uses to decide whether to advance
        // the encoder timestamp.
        return EGL14.eglSwapBuffers(display, outputSurface)
    }

    // Valid only after initGl has chosen a config.
    private fun currentConfig(): EGLConfig = checkNotNull(chosenConfig) { "GL is not configured" }

    private fun destroyOutput(out: Output) {
        // EGL_NO_SURFACE can be stored here when window-surface creation fails, so it is skipped
        // rather than destroyed.
        out.egl?.takeIf { it != EGL14.EGL_NO_SURFACE }?.let {
            EGL14.eglDestroySurface(display, it)
        }
        out.egl = null
        out.source = null
    }

    // Window surfaces are destroyed first, then the pbuffer is made current so the texture and
    // program can be deleted, then the context is unbound before its surfaces and the context
    // itself are destroyed. Resetting the sentinels makes a second call skip the EGL teardown.
    private fun cleanupGl() {
        destroyOutput(encoderOut)
        destroyOutput(selfOut)
        texture?.release()
        texture = null
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)
            if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            if (program != 0) GLES20.glDeleteProgram(program)
            EGL14.eglMakeCurrent(
                display,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            )
            if (pbuffer != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, pbuffer)
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
        }
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        pbuffer = EGL14.EGL_NO_SURFACE
        textureId = 0
        program = 0
    }

    // A compile or link failure throws from check, which inside initGl reaches start's catch. The
    // shaders are deleted once linked, since the program keeps them attached.
    private fun link(vertex: String, fragment: String): Int {
        fun shader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            check(status[0] != 0) { "shader compilation failed" }
            return shader
        }

        val vertexShader = shader(GLES20.GL_VERTEX_SHADER, vertex)
        val fragmentShader = shader(GLES20.GL_FRAGMENT_SHADER, fragment)
        val linked = GLES20.glCreateProgram()
        GLES20.glAttachShader(linked, vertexShader)
        GLES20.glAttachShader(linked, fragmentShader)
        GLES20.glLinkProgram(linked)
        val status = IntArray(1)
        GLES20.glGetProgramiv(linked, GLES20.GL_LINK_STATUS, status, 0)
        check(status[0] != 0) { "shader link failed" }
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        return linked
    }

    companion object {
        /**
         * Passes the quad position through unchanged and transforms the texture coordinate by
         * uTransform as a homogeneous point.
         */
        const val VERTEX = """
            attribute vec2 aPosition;
            attribute vec2 aTex;
            uniform mat4 uTransform;
            varying vec2 vTex;
            void main() { gl_Position = vec4(aPosition, 0.0, 1.0); vTex = (uTransform * vec4(aTex, 0.0, 1.0)).xy; }
        """
        /**
         * uTexture is never set, so it keeps the sampler default of unit 0, where initGl and draw
         * bind textureId.
         */
        const val FRAGMENT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uTexture;
            varying vec2 vTex;
            void main() { gl_FragColor = texture2D(uTexture, vTex); }
        """
        /**
         * Direct native-order buffer of 8 floats × 4 bytes, as GL client arrays require, rewound
         * so the attribute pointers read from the start.
         */
        val VERTICES: FloatBuffer =
            ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
                position(0)
            }
        val TEX_COORDS: FloatBuffer =
            ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
                position(0)
            }

        // Rotates and optionally mirrors the texture transform around the texture centre.
        internal fun orientedTransform(
            input: FloatArray,
            rotationDeg: Int,
            mirrored: Boolean,
            out: FloatArray = FloatArray(16),
        ): FloatArray {
            // Each Matrix call multiplies on the right, so a coordinate is first shifted by -0.5,
            // then mirrored, rotated and shifted back before the camera matrix. For example,
            // mirrored with no rotation: u 0.2 → -0.3 → 0.3 → 0.8, so the left edge samples the
            // right.
            System.arraycopy(input, 0, out, 0, 16)
            Matrix.translateM(out, 0, 0.5f, 0.5f, 0f)
            Matrix.rotateM(out, 0, rotationDeg.toFloat(), 0f, 0f, 1f)
            if (mirrored) Matrix.scaleM(out, 0, -1f, 1f, 1f)
            Matrix.translateM(out, 0, -0.5f, -0.5f, 0f)
            return out
        }
    }
}
