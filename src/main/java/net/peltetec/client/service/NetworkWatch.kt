package net.peltetec.client.service

/** Tracks the last known network state. */
class NetworkWatch(up: Boolean) {
    var up = up
        private set

    /** Records the new reading. Reports false only while the network stays up;
     *  a rise, a fall and staying down all report true. */
    fun changed(nowUp: Boolean): Boolean {
        // Read before overwriting, since the result depends on the previous reading.
        val was = up
        up = nowUp
        return !nowUp || !was
    }
}
