package com.velrarel.vpn

import android.provider.Settings
import com.velrarel.vpn.data.Updater
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {
    private val release = file("releases/example-user/example-app")
    private val apk = File(release, "velrarel-0.1.26.apk")
    private fun downloaded() = File(app.cacheDir, "updates/update-0.1.26.apk")

    @Before fun publish() {
        release.mkdirs()
        File(release, "tag").writeText("v0.1.26")
        File(release, "notes").writeText("Faster connect")
        apk.writeBytes(ByteArray(300_000) { it.toByte() })
    }

    @After fun unpublish() { release.deleteRecursively() }

    @Test fun downloadsWithProgressAndOpensTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        waitFor("Version 0.1.26 is out")
        waitFor("Faster connect")
        click("Update")
        until { shadowOf(app).peekNextStartedActivity() != null }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("content://com.velrarel.vpn.files/updates/update-0.1.26.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(300_000L, downloaded().length())
        // The view model's progress flow keeps only the latest value, so the steps are read at the source.
        val progress = mutableListOf<Float>()
        runBlocking { Updater.download(app, vm().update.value!!) { progress += it } }
        assertTrue(progress.size > 2 && progress == progress.sorted() && progress.last() == 1f)
    }

    @Test fun withoutPermissionOpensItsSettings() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch()
        click("Update")
        until { ShadowToast.getTextOfLatestToast() == "Allow installing updates for Skyrel VPN, then tap Update again." }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun failedDownloadLeavesNoFile() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        waitFor("Version 0.1.26 is out")
        apk.delete()
        click("Update")
        until { ShadowToast.getTextOfLatestToast() == "Update download failed: HTTP 404" }
        assertFalse(downloaded().exists())
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test fun noNewerReleaseSaysSo() {
        File(release, "tag").writeText("v0.1.25")
        loggedIn("latest-tok-1")
        launch()
        click("Account")
        click("Version 0.1.25")
        until { ShadowToast.getTextOfLatestToast() == "You have the latest version." }
    }

    @Test fun tooOldAppIsBlocked() {
        loggedIn("old-app-tok1", """"features": {"min_android": 26},""")
        grantVpn()
        launch()
        waitFor("Update required")
        waitFor("Update to 0.1.26")
        assertFalse(vm().prepare())
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
