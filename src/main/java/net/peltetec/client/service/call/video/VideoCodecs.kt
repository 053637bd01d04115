/*
 * Turns the device's MediaCodec inventory into a VideoSupport for calls. probe keeps non-alias
 * HEVC and AVC codecs, drops encoders that lack Surface input, and hands the rest to choose.
 * choose counts a format as usable only when it has both an encoder and a decoder. HEVC encoding
 * needs hardware, while decoders and AVC encoding may fall back to software. The first probe
 * result is cached for the rest of the process.
 */
package net.peltetec.client.service.call.video

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList

/** Pure codec selection from a probed inventory. */
object VideoCodecs {
    const val HEVC = "video/hevc"
    const val AVC = "video/avc"

    /**
     * Example: with no HEVC pair, a software AVC encoder and any AVC decoder, the result has
     * codecs 2, that AVC encoder, and softwareOnly true. Without a camera it is NONE, whatever
     * codecs exist.
     */
    fun choose(infos: List<CodecInfoLite>, hasCamera: Boolean): VideoSupport {
        if (!hasCamera) return VideoSupport.NONE

        /** Prefer a hardware codec; fall back to a software one only when allowed. */
        fun pick(mime: String, encoder: Boolean, softwareAllowed: Boolean): CodecInfoLite? {
            val candidates = infos.filter { it.mime == mime && it.encoder == encoder }
            // Candidates keep probe order, so the first hardware match wins and the first software
            // one is used only as a fallback.
            return candidates.firstOrNull { it.hardware }
                ?: if (softwareAllowed) candidates.firstOrNull() else null
        }

        val hevcEnc = pick(HEVC, encoder = true, softwareAllowed = false)
        val hevcDec = pick(HEVC, encoder = false, softwareAllowed = true)
        val avcEnc = pick(AVC, encoder = true, softwareAllowed = true)
        val avcDec = pick(AVC, encoder = false, softwareAllowed = true)

        val hevc = hevcEnc != null && hevcDec != null
        val avc = avcEnc != null && avcDec != null
        // Bit 1: HEVC, bit 2: AVC.
        val codecs = (if (hevc) 1 else 0) or (if (avc) 2 else 0)
        val encoder = if (hevc) hevcEnc else if (avc) avcEnc else null
        // Flag a software encoder path.
        val softwareOnly = (encoder != null && !encoder.hardware) || (avcEnc != null && !avcEnc.hardware)
        return VideoSupport(
            codecs,
            encoder?.name,
            encoder?.mime,
            hevcDec?.name,
            avcDec?.name,
            softwareOnly,
            avcEnc?.name,
        )
    }

    /** Real probe from MediaCodecList; cached for process lifetime. */
    @Volatile
    private var cached: VideoSupport? = null

    fun probe(context: Context): VideoSupport {
        cached?.let { return it }
        return synchronized(this) {
            // The re-check under the lock means callers racing on the first use share a single
            // probe, and the return exits synchronized with the cached value.
            cached?.let { return it }
            val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
            val infos = mutableListOf<CodecInfoLite>()
            for (info in MediaCodecList(0).codecInfos) {
                if (info.isAlias) continue
                val hardware = info.isHardwareAccelerated && !info.isSoftwareOnly
                for (mime in info.supportedTypes) {
                    if (!mime.equals(HEVC, true) && !mime.equals(AVC, true)) continue
                    // Lowercasing the type lets choose match HEVC and AVC by exact equality.
                    val norm = mime.lowercase()
                    // Encoders must accept Surface input.
                    if (info.isEncoder) {
                        // If the capability lookup throws, the encoder is treated as lacking
                        // Surface input and is skipped.
                        val cap = try {
                            info.getCapabilitiesForType(mime)
                        } catch (_: Throwable) {
                            null
                        }
                        val ok = cap?.colorFormats?.contains(
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                        ) == true
                        if (!ok) continue
                    }
                    infos += CodecInfoLite(info.name, norm, info.isEncoder, hardware)
                }
            }
            val result = choose(infos, hasCamera)
            cached = result
            result
        }
    }

    /** Max encode height: 1080p for hardware encoders, 480p for software ones. */
    fun maxHeight(softwareEncoder: Boolean): Int = if (softwareEncoder) 480 else 1080
}
