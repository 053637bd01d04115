/*
 * Holds the fixed wording for the camera permission prompt, camera failure, photo capture controls
 * and QR code display as compile-time constants in one object. Screens can then share one wording
 * instead of repeating it.
 */
package net.peltetec.client.model

/** User-facing words for the camera and QR code screens. */
object CameraCopy {

    /**
     * The rationale names both camera uses, scanning codes and taking photos, so it serves either
     * flow that asks for permission.
     */
    const val rationale =
        "pelteTec uses the camera to scan QR codes for contacts and relay invites, and to take photos you send."
    const val allow = "Allow camera"
    const val notNow = "Not now"
    const val openSettings = "Open Settings"
    const val done = "Done"

    const val deniedTitle = "Camera is turned off"
    const val deniedBody = "To take a photo, allow pelteTec to use the camera in Settings."

    /**
     * Unlike deniedBody, this denial message offers pasting the code as a way around the camera,
     * which fits only a scanning screen.
     */
    const val denied =
        "Camera access is off. You can turn it on in Settings, or paste the code instead."
    const val couldNotStart = "The camera could not start"

    const val codeTooLarge =
        "This code is too large to show."
    const val hiddenWhileRecorded = "Hidden while your screen is being recorded or shared"

    const val attachCamera = "Camera"
    const val takePhoto = "Take photo"
    const val closeCamera = "Close camera"
    const val switchCamera = "Switch camera"
    const val flashAuto = "Flash auto"
    const val flashOn = "Flash on"
    /**
     * The three flash labels are separate constants, one for each mode.
     */
    const val flashOff = "Flash off"

    const val qrCode = "QR code"
    const val fullScreenHint = "Shows the code full screen"
    const val scanAgain = "Scan again"
}
