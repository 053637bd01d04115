// Stand-in for the kernel's answers on an in-memory file (memfd_create), a Robolectric shadow of
// libcore.io.Linux named with shadows= in the tests' robolectric.properties. Robolectric's own
// (ShadowLinux, which this extends) backs a memfd with a temporary file but reports every
// descriptor's size as 0 and has no read, so what a writer put in the file can't be read back.
// Here fstat gives the file's size and read reads at the offset Robolectric's ShadowOs keeps for
// lseek (which it records without moving the descriptor). Left out: everything else ShadowLinux
// leaves out.
package net.peltetec.client.stubs

import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import libcore.io.Linux
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(value = Linux::class, isInAndroidSdk = false)
class ShadowMemfd : ShadowLinux() {
    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat {
        val s = super.fstat(fd)
        // A descriptor that is no file (a pipe, a socket) keeps Robolectric's answer.
        val size = try { FileInputStream(fd).channel.size() } catch (e: IOException) { return s }
        return StructStat(
            s.st_dev, s.st_ino, s.st_mode, s.st_nlink, s.st_uid, s.st_gid, s.st_rdev, size,
            s.st_atime, s.st_mtime, s.st_ctime, s.st_blksize, s.st_blocks,
        )
    }

    @Implementation
    fun read(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int {
        val n = pread(fd, bytes, byteOffset, byteCount, Os.lseek(fd, 0, OsConstants.SEEK_CUR))
        // At the end of the file read gives 0, as the kernel's does.
        if (n <= 0) return 0
        Os.lseek(fd, n.toLong(), OsConstants.SEEK_CUR)
        return n
    }
}
