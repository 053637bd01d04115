/*
 * Checks that cleanup, given the installed version code, leaves only an APK for a newer version in
 * the updates folder: the APK for 15 stays over installed 14, while the one for 14 itself and the
 * partial download for 16 are deleted.
 */
package net.peltetec.client.service.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class UpdateInstallerTest {
    @Test
    fun launchCleanupKeepsOnlyANewerDownload() {
        val installer = UpdateInstaller(ApplicationProvider.getApplicationContext<Application>())
        installer.updatesDir.mkdirs()
        for (name in listOf(UpdateInstaller.apkName(15), UpdateInstaller.apkName(14), "peltetec-16.apk.part")) {
            File(installer.updatesDir, name).writeText("apk")
        }

        // Version 14 is installed, so its own APK is no longer wanted.
        installer.cleanup(installedVersionCode = 14)

        assertEquals(listOf(UpdateInstaller.apkName(15)), installer.updatesDir.list()!!.toList())
    }
}
