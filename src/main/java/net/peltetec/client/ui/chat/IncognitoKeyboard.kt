package net.peltetec.client.ui.chat

import android.text.InputType
import android.view.inputmethod.EditorInfo

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest

/**
 * "Incognito keyboard": ask the keyboard to learn nothing.
 *
 * Two requests are made of the keyboard:
 *
 * **`IME_FLAG_NO_PERSONALIZED_LEARNING`** in `imeOptions`: ask the keyboard not to store what is
 * typed here.
 *
 * **`TYPE_TEXT_FLAG_NO_SUGGESTIONS`** in `inputType`, with `TYPE_TEXT_FLAG_AUTO_CORRECT` cleared.
 */
object IncognitoKeyboard {

    /** The options for a field: with [on], auto-correct is turned off; otherwise the defaults. */
    fun keyboardOptions(on: Boolean): KeyboardOptions =
        if (on) {
            KeyboardOptions(autoCorrectEnabled = false)
        } else {
            KeyboardOptions.Default
        }

    /**
     * With [on], every input method request made within [content] goes through [noLearning];
     * otherwise [content] is shown as it is.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun Scope(on: Boolean, content: @Composable () -> Unit) {
        // When off, no interceptor is installed, so requests pass through untouched.
        if (on) InterceptPlatformTextInput(noLearning, content) else content()
    }

    /**
     * Wraps each input method request so that the editor info it fills in also carries the
     * incognito flags.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private val noLearning = PlatformTextInputInterceptor { original, session ->
        session.startInputMethod(
            PlatformTextInputMethodRequest { editorInfo ->
                val value = original.createInputConnection(editorInfo)
                // The flags are set after the original fills in editorInfo, so its values cannot
                // overwrite them.
                editorInfo.imeOptions = imeOptions(editorInfo.imeOptions, on = true)
                editorInfo.inputType = inputType(editorInfo.inputType, on = true)
                // The original connection is returned unchanged; only editorInfo is altered.
                value
            },
        )
    }

    /**
     * OR keeps every bit already in base.
     */
    fun imeOptions(base: Int, on: Boolean): Int =
        if (on) base or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING else base

    /**
     * `or` and `and` are infix calls of equal precedence, so this is (base or NO_SUGGESTIONS) and
     * not AUTO_CORRECT: auto-correct is always cleared.
     */
    fun inputType(base: Int, on: Boolean): Int =
        if (on) base or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS and InputType.TYPE_TEXT_FLAG_AUTO_CORRECT.inv() else base
}
