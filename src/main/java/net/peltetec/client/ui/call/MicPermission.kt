package net.peltetec.client.ui.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** What a call action does about the microphone before it runs. */
enum class MicStep {
    /** The mic is granted: run the action now. */
    PROCEED,
    /** Not granted and never asked: explain, then ask. */
    EXPLAIN,
    /** Asked before and still not granted. */
    DENIED,
}

/** The microphone consent a call needs, read from the platform. */
object MicPermission {
    fun granted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun next(granted: Boolean, asked: Boolean): MicStep = when {
        granted -> MicStep.PROCEED
        asked -> MicStep.DENIED
        else -> MicStep.EXPLAIN
    }
}
