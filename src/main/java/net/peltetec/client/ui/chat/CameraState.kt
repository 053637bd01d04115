package net.peltetec.client.ui.chat

/**
 * The camera settings (lens, flash) the sheet holds, with their defaults and transitions.
 */
object CameraState {
    enum class Lens { BACK, FRONT }
    enum class Flash { OFF, ON, AUTO }

    val defaultLens: Lens = Lens.BACK
    val defaultFlash: Flash = Flash.OFF

    /**
     * Cycles OFF, ON, AUTO; three presses return to the starting mode.
     */
    fun nextFlash(f: Flash): Flash = when (f) {
        Flash.OFF -> Flash.ON
        Flash.ON -> Flash.AUTO
        Flash.AUTO -> Flash.OFF
    }

    /**
     * Two flips always restore the original lens.
     */
    fun flip(l: Lens): Lens = if (l == Lens.BACK) Lens.FRONT else Lens.BACK

    /** User-facing label for the flash mode. */
    fun flashLabel(f: Flash): String = when (f) {
        Flash.OFF -> "Flash off"
        Flash.ON -> "Flash on"
        Flash.AUTO -> "Flash auto"
    }
}
