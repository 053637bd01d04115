package net.peltetec.client.ui.call

import net.peltetec.client.model.CallCopy

/** The consent dialogs' wording, named as the call gate reads it; the text itself is in [CallCopy]. */
internal object Strings {
    const val callMicBody = CallCopy.micExplanation
    const val callNoMic = CallCopy.micDenied
    const val videoCameraBody = CallCopy.cameraExplanation
    const val videoNoCamera = CallCopy.cameraDenied
    const val callAllow = CallCopy.allow
    const val callNoThanks = CallCopy.notNow
    const val callOk = CallCopy.ok
    const val callFullScreenTitle = CallCopy.fullScreenTitle
    const val callFullScreenBody = CallCopy.fullScreenBody
    const val callOpenSettings = CallCopy.openSettings
    const val callLater = CallCopy.notNow
}
