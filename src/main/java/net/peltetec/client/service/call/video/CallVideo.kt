package net.peltetec.client.service.call.video

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.util.Size
import android.view.Surface
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.peltetec.client.core.CoreApi
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Видео звонка на сервисе.
 *
 * Локальная камера через GL-разветвление ([FanOutSession]) идёт в энкодер и в собственное
 * превью ([selfSlot]); входящее видео декодируется в [remoteSlot]. Параметры энкодера
 * раз в [HINT_POLL_MS] берутся из подсказки ядра.
 *
 * Все мутации под одним [lock].
 */
internal class CallVideo(
    private val context: Context,
    private val core: CoreApi,
    private val support: VideoSupport,
    private val scope: CoroutineScope,
    thermal: ThermalSource = AndroidThermal(context),
    private val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle,
    private val cameraFactory: ((Context, () -> Unit) -> CameraSession)? = null,
    private val glFactory: () -> FanOutSession = ::GlFanOut,
    private val encoderFactory: (VideoFrames, VideoSupport, () -> Int, () -> Int) -> EncoderSession =
        ::VideoEncoder,
    private val decoderFactory: (VideoFrames, VideoSupport, () -> Int, SurfaceSlot) -> DecoderSession =
        ::VideoDecoder,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : VideoPlatform {

    val selfSlot = SurfaceSlot()
    val remoteSlot = SurfaceSlot()

    private val frames = core.asVideoFrames()

    private val mutableRemoteFrame = MutableStateFlow<RemoteFrame?>(null)
    val remoteFrame: StateFlow<RemoteFrame?> = mutableRemoteFrame

    private val lock = Any()

    @Volatile private var camera: CameraSession? = null
    private var encoder: EncoderSession? = null
    @Volatile private var gl: FanOutSession? = null
    private var encoderSurface: Surface? = null
    private var hintJob: Job? = null

    private val tracker = HintTracker()
    /** Получает ли энкодер сейчас кадры: флаг активности из последней подсказки. */
    private var hintActive = true
    /** Время подсказок в мс: растёт на [HINT_POLL_MS] за каждый тик опроса. */
    private var hintNow = 0L

    /** Согласованный кодек входящего видео; -1, пока не согласован. */
    private var negotiatedCodec = -1

    private var decoder: DecoderSession? = null

    /** Получает true, когда процесс уходит в фон (onStop), и false при возврате (onStart). */
    private var lifecycleListener: ((Boolean) -> Unit)? = null

    /** Вызывается после отказа камеры, когда она уже остановлена. */
    @Volatile private var cameraFailedListener: (() -> Unit)? = null

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            lifecycleListener?.invoke(true)
        }

        override fun onStart(owner: LifecycleOwner) {
            lifecycleListener?.invoke(false)
        }
    }

    /**
     * The listener is kept in a field so that close() can remove this same instance.
     */
    private val selfListener: (Surface?) -> Unit = { updateSelfSurface() }

    private val thermalSubscription: AutoCloseable = thermal.listen { core.callVideoSetThermal(it) }

    /**
     * Stops any earlier camera first, so a second call swaps sessions instead of stacking them.
     * After close() it only returns false.
     */
    override fun startCamera(front: Boolean): Boolean = synchronized(lock) {
        if (closed) return@synchronized false
        stopCameraLocked()
        val gen = ++cameraGen
        this.front = front
        try {
            val session = glFactory()
            gl = session
            // Rotation and codec are passed as functions, so the encoder reads the current camera
            // and the codec that startRemote negotiates later.
            val enc = encoderFactory(frames, support, ::encoderRotation) { negotiatedCodec }
            encoder = enc
            // Failure callbacks only launch cameraFailed. It is a suspend function that takes the
            // lock itself, so it cannot run inside the caller.
            enc.onError = { scope.launch { cameraFailed(gen) } }
            val cam = cameraFactory?.invoke(context) { scope.launch { cameraFailed(gen) } }
                ?: CameraCapture(context, session, {
                    scope.launch { cameraFailed(gen) }
                }, { updateSelfSurface() })
            camera = cam
            cameraRunning = true
            val hint = currentHint()
            val inputSurface = enc.configure(hint[1], hint[2], hint[3], hint[4])
            encoderSurface = inputSurface
            // The tracker starts at time 0, matching the reset of hintNow below.
            tracker.reset()
            val decision = tracker.update(hint, 0L)
            hintActive = hint[6] != 0
            // A null encoder surface stops frames from reaching the encoder while the hint marks
            // it inactive.
            session.setEncoderSurface(if (hintActive) inputSurface else null, hint[3])
            if (decision.keyframe) enc.requestKeyframe()
            updateSelfSurface()
            // error() throws here, so the catch below tears down everything set up so far and
            // returns false.
            if (!cam.open(front)) error("camera did not open")
            hintNow = 0L
            // Each tick adds HINT_POLL_MS to hintNow, so after 50 ticks the tracker sees 1000 ms.
            hintJob = scope.launch(io) {
                while (isActive && cameraRunning) {
                    delay(HINT_POLL_MS)
                    hintNow += HINT_POLL_MS
                    applyHint()
                }
            }
            true
        } catch (e: Exception) {
            stopCameraLocked()
            false
        }
    }

    override fun stopCamera() = synchronized(lock) { stopCameraLocked() }

    override fun cameraRunning(): Boolean = synchronized(lock) { cameraRunning }

    // Меняется только под локом; цикл подсказок лишь читает его.
    private var cameraRunning = false

    /** Номер текущей сессии камеры; растёт при каждом startCamera. Меняется только под локом. */
    private var cameraGen = 0

    private fun stopCameraLocked() {
        // Logs the stop only if the camera was running, so repeated stops stay silent.
        val was = cameraRunning
        cameraRunning = false
        hintJob?.cancel(); hintJob = null
        // The camera is closed before the GL session it was given is released.
        camera?.close(); camera = null
        encoder?.release(); encoder = null
        encoderSurface = null
        gl?.release(); gl = null
        tracker.reset()
        if (was) RLog.d(LogEvent.VIDEO_CAMERA_STOPPED)
    }

    /** Отключает камеру в ядре, останавливает её и сообщает [cameraFailedListener];
     *  если камера уже не работает, ничего не делает. */
    private suspend fun cameraFailed(gen: Int) {
        // The lock is released before the core call on io. A report that comes in after the camera
        // has stopped, or from an earlier session, does nothing.
        val alive = synchronized(lock) { cameraRunning && gen == cameraGen }
        if (!alive) return
        withContext(io) { core.callVideoSetCamera(false) }
        synchronized(lock) {
            if (gen != cameraGen) return
            stopCameraLocked()
        }
        cameraFailedListener?.invoke()
    }

    override fun switchCamera(): Boolean = synchronized(lock) {
        if (!cameraRunning) return false
        // synchronized is reentrant, so startCamera can take the lock again here. The restart
        // keeps the other camera parameters.
        startCamera(!front)
    }

    override fun startRemote(codec: Int?) = synchronized(lock) {
        if (closed) return@synchronized
        // A null codec maps back to -1, the value for "not negotiated".
        negotiatedCodec = codec ?: -1
        // The previous decoder is stopped before it is replaced, so only one decoder feeds
        // remoteSlot.
        decoder?.stop()
        val session = decoderFactory(frames, support, { negotiatedCodec }, remoteSlot)
        decoder = session
        session.onFrame = { rot, w, h ->
            mutableRemoteFrame.value = RemoteFrame(rot, w, h)
        }
        session.start()
    }

    override fun stopRemote() = synchronized(lock) {
        decoder?.stop(); decoder = null
        // A null value tells observers that there is no remote video.
        mutableRemoteFrame.value = null
    }

    override fun stopAll() = synchronized(lock) {
        stopCameraLocked()
        stopRemote()
    }

    override fun cameraGranted(): Boolean =
        context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    override fun keyguardLocked(): Boolean =
        context.getSystemService(KeyguardManager::class.java).isKeyguardLocked

    override fun setLifecycleListener(l: ((Boolean) -> Unit)?) {
        lifecycleListener = l
        // Сразу сообщаем текущее состояние: true, если процесс не на переднем плане.
        l?.invoke(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }

    override fun setCameraFailedListener(l: (() -> Unit)?) {
        cameraFailedListener = l
    }

    private var closed = false
    @Volatile private var front = true

    init {
        lifecycle.addObserver(lifecycleObserver)
        selfSlot.onChange(selfListener)
    }

    /**
     * Текущая подсказка ядра: индексы 1–4 — ширина, высота, fps и битрейт энкодера,
     * индекс 6 — флаг активности. Если подсказки нет или размеры неполные,
     * подставляются значения по умолчанию.
     */
    private fun currentHint(): IntArray {
        val h = IntArray(7)
        if (frames.hint(h) != 1) {
            // This fallback sets the active flag to 1: 1280x720 at 30 fps and 1300000 bps, with
            // the encoder fed.
            return intArrayOf(0, 1280, 720, 30, 1300000, 0, 1)
        }
        // Неполные параметры: берём значения по умолчанию, сохраняя флаги.
        if (h[1] <= 0 || h[2] <= 0 || h[3] <= 0 || h[4] <= 0) {
            return intArrayOf(h[0], 1280, 720, 30, 1300000, h[5], h[6])
        }
        return h
    }

    private fun applyHint(): Unit = synchronized(lock) {
        if (!cameraRunning) return@synchronized
        try {
            val hint = currentHint()
            val decision = tracker.update(hint, hintNow)
            encoder?.let { enc ->
                if (decision.resize) {
                    // Смена размера пересоздаёт поверхность энкодера: заново
                    // передаём её в GL вместе с новым fps.
                    encoderSurface = enc.configure(
                        tracker.width, tracker.height, tracker.fps, tracker.bitrate)
                    camera?.setCaptureSize(Size(tracker.width, tracker.height))
                    // The new surface is only handed over while the encoder is active. Otherwise
                    // it stays detached until the flag turns on.
                    gl?.setEncoderSurface(if (hintActive) encoderSurface else null, tracker.fps)
                } else if (decision.bitrate) {
                    enc.setBitrate(tracker.bitrate)
                }
                if (decision.keyframe) enc.requestKeyframe()
                // Флаг активности включает или отключает подачу кадров в энкодер.
                val active = hint[6] != 0
                // The surface is set again only when the flag changes, not on every tick.
                if (active != hintActive) {
                    hintActive = active
                    gl?.setEncoderSurface(if (active) encoderSurface else null, tracker.fps)
                }
            }
        } catch (e: Exception) {
            // Ошибка энкодера или камеры считается отказом камеры.
            val gen = cameraGen
            scope.launch { cameraFailed(gen) }
        }
    }

    /** Поворот сенсора камеры; 90, пока камеры нет. */
    internal fun encoderRotation(): Int = camera?.sensorRotation() ?: 90

    private fun updateSelfSurface() {
        val rot = camera?.sensorRotation() ?: 90
        // The self preview gets the opposite rotation: a sensor rotation of 90 gives 270, and 0
        // gives 0.
        gl?.setSelfSurface(selfSlot.current(), front, (360 - rot) % 360)
    }

    /**
     * close() is idempotent. Once closed is set, startCamera and startRemote do nothing.
     */
    fun close() = synchronized(lock) {
        if (closed) return@synchronized
        closed = true
        stopCameraLocked()
        stopRemote()
        lifecycle.removeObserver(lifecycleObserver)
        selfSlot.removeOnChange(selfListener)
        thermalSubscription.close()
        lifecycleListener = null
    }

    private companion object {
        const val HINT_POLL_MS = 20L
    }
}
