package net.peltetec.client.service.call.video

/** Remote-picture metadata: rotation and size. */
data class RemoteFrame(val rotationDeg: Int, val width: Int, val height: Int)
