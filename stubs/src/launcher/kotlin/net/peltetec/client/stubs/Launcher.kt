// The start (the host's part, standing in for the phone itself: its screen, touch, back key,
// clipboard and the system that opens links): boots PelteTecApplication and MainActivity under
// Robolectric (SDK 35, the core's shadow through robolectric.properties, the key store through
// AndroidKeyStoreStandIn) with the app's data in a folder named on the command line, then reads
// commands on standard input and answers on standard output (README.md: the start).
//
// The folder holds data/, which is the app's data directory (files, no_backup, databases,
// shared_prefs: Robolectric's data directory is a symbolic link to it, and Robolectric's clean-up
// deletes the link, not what it points at), and keystore, the key store stand-in's file. So a
// second start with the same folder finds everything as the first left it, and a crash leaves
// the folder as it was at that moment.
//
// Left out (README.md: stand-ins): gestures but a tap and a hold, the keyboard, the camera, sound
// (the microphone, allowed from the start, hears silence: VoiceDevices), the home screen, and
// every other app but the pickers (Picker) and the permission dialog (what the app asks of another
// shows on `screen` and stays unanswered).
//
// Sources: compiled with the app's tests (app/pom.xml), whose class path it runs on; not a test.
package net.peltetec.client.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.QueuedWork
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

/** Robolectric runs [run] as a test would, with the settings below; [main] starts it. */
@RunWith(RobolectricTestRunner::class)
// A phone's screen (Robolectric's default is 320x470dp at mdpi).
@Config(qualifiers = "w411dp-h891dp-xhdpi")
// Native graphics, so that `shot` draws the real pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The application is built on first use, after run() has put the data directory in place.
@LazyApplication(LazyApplication.LazyLoad.ON)
class Launcher {
    @Test
    fun run() = Phone(File(System.getProperty(FOLDER))).run()

    companion object {
        private const val FOLDER = "peltetec.launcher.folder"

        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size != 1) {
                System.err.println("usage: Launcher DATA_FOLDER")
                exitProcess(2)
            }
            System.setProperty(FOLDER, File(args[0]).absolutePath)
            // Standard output carries only the answers (Phone writes them to file descriptor 1);
            // what Robolectric, the app or a library prints goes to standard error.
            System.setOut(System.err)
            val result = JUnitCore().run(Request.method(Launcher::class.java, "run"))
            result.failures.forEach { System.err.println(it.trace) }
            // The app's own threads would keep the JVM alive.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** One phone: the app on it, and the commands that drive it. */
private class Phone(private val folder: File) {
    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    private val commands = LinkedBlockingQueue<String>()
    private lateinit var app: Application

    /** The app's activities, bottom to top, as the system's task would hold them. */
    private val activities = ArrayList<ActivityController<out Activity>>()
    /** The app's services running, by class name. */
    private val services = HashMap<String, ServiceController<out Service>>()

    /** What the app asked of other apps (pickers, share sheets, links), shown on the next `screen`. */
    private val asked = ArrayList<Intent>()
    /** The pickers and permission requests still awaiting an answer, oldest first. */
    private val awaited = ArrayList<IntentForResult>()
    private var pumped = System.nanoTime()
    private var startId = 0
    private var lock: FileLock? = null

    fun run() {
        folder.mkdirs()
        // Two launchers on one folder would write the same database.
        lock = RandomAccessFile(File(folder, ".lock"), "rw").channel.tryLock()
        if (lock == null) {
            out.println("error: another launcher is using $folder")
            error("$folder is in use")
        }
        val data = File(folder, "data").apply { mkdirs() }
        // Where Robolectric will put the app's data directory when it builds the application.
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("$PACKAGE-dataDir")
        Files.delete(dataDir)
        Files.createSymbolicLink(dataDir, data.toPath().toAbsolutePath())
        AndroidKeyStoreStandIn.install(File(folder, "keystore"))
        // Frames come every 16 ms of the main looper's clock, which pump() moves in real time.
        // Robolectric's default moves the clock to each frame at once, so an endless animation (a
        // popup's position watch, a spinner) would never let the looper go idle.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS))
        VoiceDevices.install()
        Thread({
            val input = System.`in`.bufferedReader()
            while (true) commands.put(input.readLine() ?: break)
            commands.put("quit")
        }, "launcher-stdin").apply { isDaemon = true }.start()
        try {
            onMain {
                app = RuntimeEnvironment.getApplication()
                check(File(app.applicationInfo.dataDir).canonicalFile == data.canonicalFile) {
                    "the app's data directory is ${app.applicationInfo.dataDir}, not $data"
                }
                // The microphone is allowed, as once the person has said so (other permissions
                // are answered with `allow` or `deny`).
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                // The app's content providers, which a phone creates as it starts the app and
                // Robolectric leaves out: among them androidx.startup's, which attaches
                // ProcessLifecycleOwner (the app's foreground watch). Here they come just after
                // Application.onCreate.
                val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
                for (info in providers ?: emptyArray()) {
                    Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider::class.java)).create(info)
                }
                launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, "$PACKAGE.MainActivity"))
            }
            settle()
            out.println("ok pelteTec started, data in $folder")
            while (true) {
                val line = commands.poll(FRAME_MS, TimeUnit.MILLISECONDS)
                pump()
                if (line == null || line.isBlank()) continue
                val name = line.trim().substringBefore(' ')
                val arg = line.trim().substringAfter(' ', "")
                if (name == "quit") break
                val answer = try {
                    command(name, arg)
                } catch (e: Crash) {
                    throw e
                } catch (e: Exception) {
                    e.printStackTrace()
                    "error: $e"
                }
                out.println(answer)
            }
            quit()
        } catch (e: Crash) {
            // As on a phone, the app's process ends; its data stays as it was.
            out.println("crash: the app stopped: ${e.cause}")
            throw e
        }
        out.println("ok")
    }

    /** What the app threw on its main thread. */
    private class Crash(cause: Throwable) : RuntimeException(cause)

    /** Runs the app's code on its main thread: what it throws ends the app, as on a phone. */
    private fun <T> onMain(block: () -> T): T = try {
        block()
    } catch (e: Crash) {
        throw e
    } catch (e: Throwable) {
        throw Crash(e)
    }

    /** Runs one command; what it prints before its answer is indented, so no line of it is `ok`. */
    private fun command(name: String, arg: String): String = when (name) {
        "screen" -> screen()
        "tap" -> onMain { tap(arg) }.also { settle() }
        "hold" -> onMain { hold(arg) }.also { settle() }
        "type" -> onMain { type(arg) }.also { settle() }
        "back" -> onMain { back() }.also { settle() }
        "link" -> onMain { link(arg) }.also { settle() }
        "clip" -> {
            val clip = clipboard().primaryClip
            val text = if (clip == null || clip.itemCount == 0) "" else clip.getItemAt(0).coerceToText(app)
            text.lines().forEach { out.println("  $it") }
            "ok"
        }
        "paste" -> {
            onMain { clipboard().setPrimaryClip(ClipData.newPlainText("text", arg)) }
            settle()
            "ok"
        }
        "shot" -> shot(File(arg))
        "wait" -> {
            val ms = arg.toLongOrNull() ?: return "error: wait takes milliseconds"
            runFor(ms)
            "ok"
        }
        // What a person picks in the picker the app asked for (a file to attach, or where to save).
        "pick" -> {
            val top = activities.lastOrNull()?.get() ?: return "error: no window: the app is closed"
            val request = awaited.lastOrNull { it.intent.action in Picker.ACTIONS }
                ?: return "error: the app is not waiting for a picker"
            awaited.remove(request)
            onMain { Picker.answer(top, request, File(arg)) }.also { settle() }
        }
        "allow", "deny" -> onMain { permit(name == "allow") }.also { settle() }
        else -> "error: unknown command $name (screen, tap, hold, type, back, link, clip, paste, pick, allow, deny, shot, wait, quit)"
    }

    // --- time ---

    /**
     * Lets the main looper catch up with the real time since the last pump: Robolectric's clock
     * stands still unless moved, while the app's background threads run in real time.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun pump() {
        val now = System.nanoTime()
        onMain {
            shadowMainLooper().idleFor(Duration.ofNanos(now - pumped))
            pumped = now
            follow()
            // Robolectric's windows don't draw, and Compose measures its changes in the draw pass.
            for (w in windows()) w.roots().forEach { it.measureAndLayoutForTest() }
        }
    }

    private fun runFor(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        while (true) {
            val left = (end - System.nanoTime()) / 1_000_000
            if (left <= 0) break
            Thread.sleep(minOf(left, FRAME_MS))
            pump()
        }
        pump()
    }

    /** After an action: runs until no frame or task is due soon (animations done), at most 2 s. */
    private fun settle() {
        val end = System.nanoTime() + 2_000_000_000L
        do {
            Thread.sleep(FRAME_MS)
            pump()
            val now = SystemClock.uptimeMillis()
            val next = shadowMainLooper().nextScheduledTaskTime.toMillis()
            val quiet = (next == 0L || next - now > 100) && ShadowChoreographer.getNextVsyncTime() <= now
        } while (!quiet && System.nanoTime() < end)
    }

    // --- activities ---

    private fun launch(intent: Intent) {
        val top = activities.lastOrNull()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val singleTop = top != null && top.get().javaClass == cls &&
            top.get().packageManager.getActivityInfo(intent.component!!, 0).launchMode ==
            ActivityInfo.LAUNCH_SINGLE_TOP
        if (singleTop && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK == 0) {
            top!!.newIntent(intent)
            return
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) activities.forEach { it.get().finish() }
        top?.takeUnless { it.get().isFinishing }?.windowFocusChanged(false)?.pause()?.stop()
        val started = Robolectric.buildActivity(cls, intent).setup()
        // Its window is attached at its first frame.
        shadowMainLooper().idleFor(Duration.ofMillis(FRAME_MS))
        activities += started.windowFocusChanged(true)
    }

    /** Starts the activities the app started, and closes those it finished. */
    private fun follow() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            if (intent.component?.packageName == app.packageName) launch(intent) else asked += intent
        }
        // Robolectric hands the requests for a result newest first.
        val requests = ArrayList<IntentForResult>()
        activities.lastOrNull()?.let { while (true) requests += shadowOf(it.get()).nextStartedActivityForResult ?: break }
        awaited += requests.asReversed().filter { it.intent.action in Picker.ACTIONS || it.intent.action == PERMISSIONS }
        // The app's services, started and stopped as the system does.
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) services.remove(shadow.nextStoppedService?.component?.className ?: break)?.destroy()
        services.values.removeAll { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        var closed = false
        for (c in activities.toList()) {
            if (!c.get().isFinishing) continue
            activities.remove(c)
            c.windowFocusChanged(false).pause().stop().destroy()
            closed = true
        }
        val top = activities.lastOrNull()
        if (closed && top != null && !top.get().hasWindowFocus()) {
            top.restart().resume().windowFocusChanged(true)
        }
    }

    private fun quit() {
        activities.asReversed().forEach {
            if (!it.get().isDestroyed) it.windowFocusChanged(false).pause().stop().destroy()
        }
        activities.clear()
        // ProcessLifecycleOwner reports the app stopped 700 ms after its last activity.
        runFor(1_000)
        // What SharedPreferences.apply still has to write, as the system waits for on a stop.
        QueuedWork.waitToFinish()
    }

    // --- the screen ---

    private class Window(val view: View, val params: WindowManager.LayoutParams?) {
        val kind get() = when (params?.type) {
            WindowManager.LayoutParams.TYPE_BASE_APPLICATION, null -> "activity"
            WindowManager.LayoutParams.TYPE_APPLICATION -> "dialog"
            else -> "popup"
        }

        /** The Compose roots in this window, in drawing order. */
        fun roots(): List<ViewRootForTest> {
            val found = ArrayList<ViewRootForTest>()
            fun walk(v: View) {
                if (v is ViewRootForTest) found += v
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(view)
            return found
        }
    }

    /** The windows shown, bottom to top. */
    private fun windows(): List<Window> = WindowManagerGlobal.getInstance().windowViews
        .filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
        .map { Window(it, it.layoutParams as? WindowManager.LayoutParams) }

    private fun nodes(window: Window): List<SemanticsNode> {
        val all = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            all += n
            n.children.forEach(::walk)
        }
        window.roots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return all
    }

    private fun screen(): String {
        val windows = windows()
        if (windows.isEmpty()) out.println("  (no window: the app is closed)")
        for ((i, w) in windows.withIndex()) {
            if (i > 0 || w.kind != "activity") out.println("  --- ${w.kind} ---")
            for (n in nodes(w)) describe(n)?.let { out.println("  $it") }
        }
        for (intent in asked) {
            val what = intent.getStringArrayExtra(PERMISSION_NAMES)?.joinToString(" ") ?: intent.dataString ?: intent.type ?: ""
            out.println("  (the app asked the system: ${intent.action} $what)")
        }
        asked.clear()
        val shown = notifications()
        if (shown.isNotEmpty()) out.println("  --- notifications ---")
        for (n in shown.map { it.notification }) {
            out.println("  [notification] ${n.texts().joinToString(" | ")}")
            n.actions().forEach { (label, _) -> out.println("  [action] $label") }
        }
        return "ok"
    }

    // --- notifications ---

    /** The app's notifications shown in the shade, newest last. */
    private fun notifications(): List<StatusBarNotification> =
        app.getSystemService(NotificationManager::class.java).activeNotifications.sortedBy { it.postTime }

    private fun Notification.texts() = listOfNotNull(
        extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT),
    ).map { it.toString().replace("\n", "\\n") }

    /** Its buttons: its own actions, and those a call's style draws from its intents, labelled as the system labels them. */
    private fun Notification.actions(): List<Pair<String, PendingIntent>> {
        val video = extras.getBoolean(Notification.EXTRA_CALL_IS_VIDEO)
        val styled = listOf(
            Notification.EXTRA_DECLINE_INTENT to "call_notification_decline_action",
            Notification.EXTRA_HANG_UP_INTENT to "call_notification_hang_up_action",
            Notification.EXTRA_ANSWER_INTENT to if (video) "call_notification_answer_video_action" else "call_notification_answer_action",
        ).mapNotNull { (extra, label) ->
            @Suppress("DEPRECATION")
            val intent = extras.getParcelable<PendingIntent>(extra) ?: return@mapNotNull null
            val system = android.content.res.Resources.getSystem()
            system.getString(system.getIdentifier(label, "string", "android")) to intent
        }
        return (actions ?: emptyArray()).map { it.title.toString() to it.actionIntent } + styled
    }

    /** A tap in the shade on what reads [text]: an action sends its intent, the notification its content intent. */
    private fun tapNotification(text: String): String? {
        for (shown in notifications().asReversed()) {
            val n = shown.notification
            n.actions().firstOrNull { it.first == text }?.let { (_, intent) -> intent.send(); return "ok" }
            val texts = n.texts()
            if (text !in texts && texts.joinToString(" | ") != text) continue
            val content = n.contentIntent ?: return "error: \"$text\" does nothing when tapped"
            content.send()
            if (n.flags and Notification.FLAG_AUTO_CANCEL != 0) {
                app.getSystemService(NotificationManager::class.java).cancel(shown.tag, shown.id)
            }
            return "ok"
        }
        return null
    }

    // --- permissions ---

    /** The permission dialog's answer to the app's latest request: the permissions granted or refused. */
    private fun permit(allow: Boolean): String {
        val top = activities.lastOrNull()?.get() ?: return "error: no window: the app is closed"
        val request = awaited.lastOrNull { it.intent.action == PERMISSIONS } ?: return "error: the app asked for no permission"
        awaited.remove(request)
        val names = request.intent.getStringArrayExtra(PERMISSION_NAMES) ?: emptyArray()
        if (allow) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(top).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PERMISSION_NAMES, names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        return "ok ${if (allow) "allowed" else "denied"} ${names.joinToString(" ")}"
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    private fun isField(n: SemanticsNode) = SemanticsActions.SetText in n.config

    /** One line for a node that shows something: plain text, or [button], [field], [switch]... */
    private fun describe(n: SemanticsNode): String? {
        val c = n.config
        val label = texts(n).joinToString(" | ") { it.replace("\n", "\\n") }
        val flags = listOfNotNull(
            c.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "on" else "off" },
            "selected".takeIf { c.getOrNull(SemanticsProperties.Selected) == true },
            "focused".takeIf { c.getOrNull(SemanticsProperties.Focused) == true && isField(n) },
            "disabled".takeIf { SemanticsProperties.Disabled in c },
        )
        val role = c.getOrNull(SemanticsProperties.Role)
        val kind = when {
            isField(n) -> "field"
            role != null && role != Role.Image -> role.toString().lowercase()
            SemanticsActions.OnClick in c -> "button"
            else -> null
        }
        if (kind == null) return label.ifEmpty { null }
        val value = if (isField(n)) "= \"${c.getOrNull(SemanticsProperties.EditableText)?.text ?: ""}\"" else ""
        return listOf("[$kind${flags.joinToString("") { ", $it" }}]", label, value).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** The nodes reading [text], topmost window first. */
    private fun find(text: String): List<Pair<Window, SemanticsNode>> = windows().asReversed().flatMap { w ->
        nodes(w).filter { n ->
            val t = texts(n)
            text in t || t.joinToString(" ") == text ||
                n.config.getOrNull(SemanticsProperties.EditableText)?.text == text
        }.map { w to it }
    }

    private fun tap(text: String): String {
        val found = find(text)
        if (found.isEmpty()) return tapNotification(text) ?: "error: nothing on the screen reads \"$text\""
        // A text inside a clickable that doesn't merge it: the clickable takes the tap.
        val (window, node) = found.firstOrNull { (_, n) -> clickable(n) != null } ?: found.first()
        val target = clickable(node)
        if (target != null) {
            if (SemanticsProperties.Disabled in target.config) return "error: \"$text\" is disabled"
            target.config[SemanticsActions.OnClick].action?.invoke()
            return "ok"
        }
        // No click action: a touch at its middle, as a finger would.
        return touch(window, node, 50)
    }

    /** A finger on what reads [text] for [HOLD_MS]: a long press, or a held button. */
    private fun hold(text: String): String {
        val (window, node) = find(text).firstOrNull() ?: return "error: nothing on the screen reads \"$text\""
        return touch(window, node, HOLD_MS)
    }

    /** Down at [node]'s middle, [ms] of the app running, then up. */
    private fun touch(window: Window, node: SemanticsNode, ms: Long): String {
        val root = window.roots().first { contains(it, node) }
        val centre = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre.x, centre.y, 0))
        runFor(ms)
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, centre.x, centre.y, 0))
        return "ok"
    }

    private fun contains(root: ViewRootForTest, node: SemanticsNode): Boolean {
        fun walk(n: SemanticsNode): Boolean = n.id == node.id || n.children.any(::walk)
        return walk(root.semanticsOwner.rootSemanticsNode)
    }

    private fun clickable(n: SemanticsNode): SemanticsNode? {
        var node: SemanticsNode? = n
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        return node
    }

    private fun type(text: String): String {
        val fields = windows().asReversed().flatMap { w -> nodes(w).filter(::isField) }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.singleOrNull()
            ?: return if (fields.isEmpty()) "error: no text field is shown" else "error: no text field has the focus (tap one)"
        if (SemanticsProperties.Disabled in field.config) return "error: the field is disabled"
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        pump()
        val insert = field.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action
        if (insert != null) {
            insert(AnnotatedString(text))
        } else {
            val before = field.config.getOrNull(SemanticsProperties.EditableText)?.text ?: ""
            field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(before + text))
        }
        return "ok"
    }

    /** The back key, to the topmost window (a dialog takes it before the screen under it). */
    private fun back(): String {
        val window = windows().lastOrNull() ?: return "error: no window: the app is closed"
        val now = SystemClock.uptimeMillis()
        window.view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        window.view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        return "ok"
    }

    /** A link opened elsewhere on the phone: the system hands it to the app's activity for it. */
    private fun link(uri: String): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: return "error: the app opens no such link"
        launch(intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return "ok"
    }

    private fun clipboard() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** The windows drawn as the screen shows them: the activity, dimmed under a dialog, the dialog. */
    private fun shot(file: File): String {
        val windows = windows()
        val base = windows.firstOrNull() ?: return "error: no window: the app is closed"
        val bitmap = Bitmap.createBitmap(base.view.width, base.view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (w in windows) {
            val p = w.params
            if (p != null && p.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((p.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // Robolectric lays every window out at the screen's corner: place it as the system would.
            val at = Rect()
            Gravity.apply(p?.gravity ?: 0, w.view.width, w.view.height, Rect(0, 0, bitmap.width, bitmap.height),
                p?.x ?: 0, p?.y ?: 0, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            w.view.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "ok ${bitmap.width}x${bitmap.height} ${file.absolutePath}"
    }

    companion object {
        const val PACKAGE = "net.peltetec.client"
        const val FRAME_MS = 16L
        /** Past a long press's timeout, and long enough for a voice note to count. */
        const val HOLD_MS = 1_500L
        const val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    }
}
