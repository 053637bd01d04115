@file:JvmName("ConnectionServiceKt")

package net.peltetec.client.service

import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.PinResult

/**
 * Pins the peer key; on [PinResult.CONFLICT] the existing pin is removed with
 * [CoreApi.unpinPeerKey] and the key is pinned exactly once more.
 */
fun CoreApi.pinWithRetry(ik: String, ak: String, kem: String?): PinResult =
    pinPeerKey(ik, ak, kem).let {
        if (it == PinResult.CONFLICT) {
            unpinPeerKey(ik)
            pinPeerKey(ik, ak, kem)
        } else it
    }
