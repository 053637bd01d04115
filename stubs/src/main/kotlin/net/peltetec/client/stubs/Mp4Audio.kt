// Stand-in for the platform's MP4 container work on audio: MediaMuxer (ShadowMp4Muxer), and the
// reading of a clip handed over in memory by MediaExtractor (ShadowMp4Extractor) and MediaPlayer
// (ShadowMp4Player), Robolectric shadows named with shadows= in the tests' robolectric.properties.
// Robolectric's own muxer writes the bare samples, not MP4, and its extractor and player know a
// MediaDataSource only as one name, with no tracks and no duration. Here the muxer writes a small
// real MP4 of one audio track (ftyp, mdat, moov with the sample table), and the extractor and the
// player read it: the track's format and duration, and its samples. Left out: more than one
// track, video, the codec's own config (esds), edit lists, and any MP4 but this one's layout;
// and forgetting: Robolectric keeps what each extractor was handed until the sandbox is reset.
package net.peltetec.client.stubs

import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaPlayer
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The MP4 of one audio track: written from samples, and read back. */
object Mp4Audio {
    class Track(val sampleRate: Int, val channels: Int, val durationUs: Long, val samples: ByteArray)

    private val names = AtomicLong()

    /**
     * [source] read as an MP4 under a name of its own: [add] files its track for that name in one
     * of Robolectric's plain maps, which [lock] guards, as the app reads clips on several threads;
     * [open] then hands the name to Robolectric's shadow. Nothing is filed for what isn't an MP4.
     */
    fun open(source: MediaDataSource, lock: Any, add: (DataSource, Track) -> Unit, open: (String) -> Unit) {
        val name = "mp4-" + names.incrementAndGet()
        val track = read(bytes(source))
        synchronized(lock) {
            track?.let { add(DataSource.toDataSource(name), it) }
            open(name)
        }
    }

    /** [sizes] and [timesUs] of the samples that follow each other in [data]. */
    fun write(sampleRate: Int, channels: Int, sizes: List<Int>, timesUs: List<Long>, data: ByteArray): ByteArray {
        fun ticks(us: Long) = (us * sampleRate / 1_000_000L).toInt()
        // Each sample lasts until the next; the last one an AAC frame, 1024 samples.
        val deltas = sizes.indices.map { i -> if (i + 1 < sizes.size) ticks(timesUs[i + 1]) - ticks(timesUs[i]) else 1024 }
        val duration = deltas.sum()
        val ftyp = box("ftyp", "M4A ".toByteArray(), ints(0), "M4A isommp42".toByteArray())
        val mdat = box("mdat", data)
        val sampleEntry = box(
            "mp4a", ByteArray(6), shorts(1), ByteArray(8), shorts(channels, 16, 0, 0), ints((sampleRate.toLong() shl 16).toInt()),
        )
        val stbl = box(
            "stbl",
            full("stsd", ints(1), sampleEntry),
            full("stts", ints(deltas.size), ints(*deltas.flatMap { listOf(1, it) }.toIntArray())),
            full("stsc", ints(1, 1, sizes.size, 1)),
            full("stsz", ints(0, sizes.size), ints(*sizes.toIntArray())),
            full("stco", ints(1, ftyp.size + 8)),
        )
        val minf = box("minf", full("smhd", ints(0)), box("dinf", full("dref", ints(1), full("url ", flags = 1))), stbl)
        val mdia = box(
            "mdia",
            full("mdhd", ints(0, 0, sampleRate, duration), shorts(0x55c4, 0)),
            full("hdlr", ints(0), "soun".toByteArray(), ByteArray(12), "SoundHandler\u0000".toByteArray()),
            minf,
        )
        val ms = duration * 1000L / sampleRate
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val tkhd = full("tkhd", ints(0, 0, 1, 0, ms.toInt(), 0, 0), shorts(0, 0, 0x100, 0), matrix, ints(0, 0), flags = 7)
        val mvhd = full("mvhd", ints(0, 0, 1000, ms.toInt(), 0x10000), shorts(0x100, 0), ByteArray(8), matrix, ByteArray(24), ints(2))
        return ftyp + mdat + box("moov", mvhd, box("trak", tkhd, mdia))
    }

    /** The track of an MP4 as [write] lays it out; null when [mp4] isn't one. */
    fun read(mp4: ByteArray): Track? = runCatching {
        val b = ByteBuffer.wrap(mp4)
        val mdat = find(b, 0, mp4.size, "mdat") ?: return null
        val mdia = path(b, "moov", "trak", "mdia") ?: return null
        val mdhd = find(b, mdia.first, mdia.last + 1, "mdhd") ?: return null
        val stbl = path(b, "moov", "trak", "mdia", "minf", "stbl") ?: return null
        val stsd = find(b, stbl.first, stbl.last + 1, "stsd") ?: return null
        // stsd: version and flags, the entry count, then the mp4a entry's 8-byte header.
        val entry = stsd.first + 16
        val timescale = b.getInt(mdhd.first + 12)
        val duration = b.getInt(mdhd.first + 16).toLong()
        Track(
            sampleRate = b.getInt(entry + 24) ushr 16,
            channels = b.getShort(entry + 16).toInt(),
            durationUs = duration * 1_000_000L / timescale,
            samples = mp4.copyOfRange(mdat.first, mdat.last + 1),
        )
    }.getOrNull()

    /** All of [source]'s bytes. */
    fun bytes(source: MediaDataSource): ByteArray {
        val out = ByteArray(source.size.toInt())
        var off = 0
        while (off < out.size) {
            val n = source.readAt(off.toLong(), out, off, out.size - off)
            if (n <= 0) break
            off += n
        }
        return out
    }

    /** The payload of the box at [types], each inside the one before. */
    private fun path(b: ByteBuffer, vararg types: String): IntRange? {
        var range: IntRange? = 0 until b.limit()
        for (type in types) range = range?.let { find(b, it.first, it.last + 1, type) }
        return range
    }

    /** The payload of the first box of [type] between [from] and [to]. */
    private fun find(b: ByteBuffer, from: Int, to: Int, type: String): IntRange? {
        var at = from
        while (at + 8 <= to) {
            val size = b.getInt(at)
            if (size < 8) return null
            if (String(ByteArray(4) { b.get(at + 4 + it) }, Charsets.ISO_8859_1) == type) return at + 8 until at + size
            at += size
        }
        return null
    }

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(ints(8 + parts.sumOf { it.size }))
        out.write(type.toByteArray(Charsets.ISO_8859_1))
        parts.forEach(out::write)
        return out.toByteArray()
    }

    /** A full box: version 0 and [flags] before the [parts]. */
    private fun full(type: String, vararg parts: ByteArray, flags: Int = 0) = box(type, ints(flags), *parts)

    private fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach(::putInt) }.array()

    private fun shorts(vararg v: Int) = ByteBuffer.allocate(2 * v.size).apply { v.forEach { putShort(it.toShort()) } }.array()
}

/** MediaMuxer: keeps the samples, and on stop writes the MP4 into the descriptor. */
@Implements(MediaMuxer::class)
class ShadowMp4Muxer {
    private class Take(val fd: FileDescriptor) {
        var sampleRate = 0
        var channels = 0
        val data = ByteArrayOutputStream()
        val sizes = mutableListOf<Int>()
        val timesUs = mutableListOf<Long>()
    }

    companion object {
        private val takes = ConcurrentHashMap<Long, Take>()
        private val ids = AtomicLong()

        @JvmStatic
        @Implementation
        fun nativeSetup(fd: FileDescriptor, format: Int): Long = ids.incrementAndGet().also { takes[it] = Take(fd) }

        @JvmStatic
        @Implementation
        fun nativeAddTrack(nativeObject: Long, keys: Array<String>, values: Array<Any>): Int {
            val take = takes.getValue(nativeObject)
            val format = keys.indices.associate { keys[it] to values[it] }
            take.sampleRate = format[MediaFormat.KEY_SAMPLE_RATE] as Int
            take.channels = format[MediaFormat.KEY_CHANNEL_COUNT] as Int
            return 0
        }

        @JvmStatic
        @Implementation
        fun nativeWriteSampleData(nativeObject: Long, trackIndex: Int, buf: ByteBuffer, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
            val take = takes.getValue(nativeObject)
            val sample = ByteArray(size)
            buf.duplicate().apply { position(offset) }.get(sample)
            synchronized(take) {
                take.data.write(sample)
                take.sizes += size
                take.timesUs += presentationTimeUs
            }
        }

        @JvmStatic
        @Implementation
        fun nativeStop(nativeObject: Long) {
            val take = takes.getValue(nativeObject)
            val mp4 = synchronized(take) { Mp4Audio.write(take.sampleRate, take.channels, take.sizes, take.timesUs, take.data.toByteArray()) }
            FileOutputStream(take.fd).write(mp4)
        }

        @JvmStatic
        @Implementation
        fun nativeRelease(nativeObject: Long) {
            takes.remove(nativeObject)
        }
    }
}

/** MediaExtractor: a clip in memory is read as an MP4, its one track and samples handed to
 *  Robolectric's extractor under a name of its own. */
@Implements(MediaExtractor::class)
class ShadowMp4Extractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(source: MediaDataSource) = Mp4Audio.open(source, ShadowMediaExtractor::class.java, { name, t ->
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, t.sampleRate, t.channels)
        format.setLong(MediaFormat.KEY_DURATION, t.durationUs)
        ShadowMediaExtractor.addTrack(name, format, t.samples)
    }) { super.setDataSource(it) }
}

/** MediaPlayer: a clip in memory lasts as long as its MP4 says. What isn't an MP4 gets no media
 *  info, so Robolectric's player refuses it. */
@Implements(MediaPlayer::class)
class ShadowMp4Player : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(source: MediaDataSource) = Mp4Audio.open(source, ShadowMediaPlayer::class.java, { name, t ->
        ShadowMediaPlayer.addMediaInfo(name, ShadowMediaPlayer.MediaInfo((t.durationUs / 1000).toInt(), 0))
    }) { super.setDataSource(it) }
}
