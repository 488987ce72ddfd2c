/*
 * Tests UpdateManager, reached as the activity's uiState, against a local UpdateServer whose
 * manifest and APK come from stubs/update.apk. Before each test the app starts, the APK is copied
 * to a temp file the server reads, and "update_urls" is pointed at the server's manifest; after
 * each test the server stops. The manager's work runs alongside the test, so results are awaited
 * with until(), which idles the main looper between reads of manager.state. For the install test,
 * signWithApkCertificate() gives both the installed package and the downloaded archive the APK's
 * certificate.
 */
package com.calbelio.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import app.calbelio.AppPrefs
import app.calbelio.Available
import app.calbelio.DownloadingState
import app.calbelio.FailedState
import app.calbelio.FallbackPolicy
import app.calbelio.NeedsPermission
import app.calbelio.StrictPolicy
import app.calbelio.UpdateManager
import androidx.compose.runtime.snapshots.Snapshot
import java.io.File
import java.util.jar.JarFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSigningInfo
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private lateinit var apk: File
    private lateinit var server: UpdateServer
    private lateinit var activity: MainActivity
    /**
     * A getter, so it always reads the uiState of the current activity.
     */
    private val manager: UpdateManager get() = activity.uiState

    @Before
    fun start() {
        activity = TestApp.start().get()
        // A copy, so that appending a byte in the checksum test leaves stubs/update.apk as it is.
        apk = File.createTempFile("update", ".apk").apply { File("stubs/update.apk").copyTo(this, true) }
        // Port 0 takes any free port; manifestUrl() reports the one chosen.
        server = UpdateServer(apk, 0)
        AppPrefs.sp.edit().putString("update_urls", server.manifestUrl()).commit()
    }

    @After
    fun stop() = server.stop()

    /** Runs the main looper until [done], while the update's IO work goes on. */
    private fun until(done: () -> Boolean) {
        // Waits at most 20 s; after that the assertion fails if done() is still false.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            TestApp.idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    /** The platform parser Robolectric lacks: the APK and the installed app carry the APK's certificate. */
    private fun signWithApkCertificate() {
        val cert = JarFile(apk).use { jar ->
            jar.getInputStream(jar.getJarEntry("AndroidManifest.xml")).readBytes() // certificates need a full read
            // The entry's first signer certificate, as encoded bytes; the same bytes go into both
            // package infos so that their signatures compare equal.
            jar.getJarEntry("AndroidManifest.xml").certificates!!.first().encoded
        }
        fun signed(info: PackageInfo) = info.apply {
            // The SigningInfo is made through Robolectric's shadow so that its signatures can be
            // set.
            signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
                (Shadow.extract(it) as ShadowSigningInfo).setSignatures(arrayOf(Signature(cert)))
            }
        }
        val pm = shadowOf(activity.packageManager)
        // Changes the installed package's info in place.
        signed(pm.getInternalMutablePackageInfo(activity.packageName))
        // Registered under cacheDir/updates/update.apk, the same file the checksum test expects to
        // be gone after a failure.
        pm.setPackageArchiveInfo(File(File(activity.cacheDir, "updates"), "update.apk").path, signed(PackageInfo()))
    }

    @Test
    fun manualChecksOfferANewerVersionOrSayUpToDate() {
        // checkForUpdate(false, null) is the manual check; true is used for the silent checks in
        // the next test.
        manager.checkForUpdate(false, null)
        until { manager.state.value is Available }
        assertEquals("2.0", (manager.state.value as Available).manifest.versionName)
        // busy stays true while the offer is shown.
        assertTrue(manager.busy.value)

        manager.dismissUpdate()
        // With the installed versionCode raised to 2, the same manifest no longer leads to an
        // offer: the check ends in StrictPolicy and busy is cleared.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionCode = 2
        manager.checkForUpdate(false, null)
        until { manager.state.value is StrictPolicy }
        assertFalse(manager.busy.value)
    }

    @Test
    fun silentChecksWaitADayAndStayQuietForADeclinedVersion() {
        // With a check stored as just made, the silent check leaves the state at FallbackPolicy
        // within 500 ms.
        AppPrefs.sp.edit().putLong("update_last_check", System.currentTimeMillis()).commit()
        manager.checkForUpdate(true, null)
        Thread.sleep(500)
        TestApp.idle()
        assertTrue(manager.state.value is FallbackPolicy)

        // Here the silent check does run, as shown by update_last_check being written. Version 2
        // was declined, though, so nothing is offered and busy ends false; the extra second lets
        // the check finish before the state is read.
        AppPrefs.sp.edit().putLong("update_last_check", 0).putInt("update_declined", 2).commit()
        manager.checkForUpdate(true, null)
        until { AppPrefs.sp.getLong("update_last_check", 0) > 0 }
        Thread.sleep(1000)
        TestApp.idle()
        assertFalse(manager.busy.value)
        assertFalse(manager.state.value is Available)
    }

    @Test
    fun aVerifiedDownloadOpensTheInstallerAndABadChecksumFails() {
        // Installs from this app are allowed, so startInstall goes on to the download.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        signWithApkCertificate()
        manager.checkForUpdate(false, null)
        until { manager.state.value is Available }
        val progress = mutableListOf<Int>()
        val manifest = (manager.state.value as Available).manifest
        // The global write observer records each DownloadingState written to manager.state, so the
        // list shows the progress values in order: only 0 and 100 for this APK.
        val observer = Snapshot.registerGlobalWriteObserver {
            if (it === manager.state) (manager.state.value as? DownloadingState)?.let { s -> progress.add(s.progress) }
        }
        manager.startInstall(manifest)
        // The installer is started as an ACTION_VIEW intent with the APK MIME type, and the state
        // ends in FallbackPolicy.
        until { manager.state.value is FallbackPolicy }
        observer.dispose()
        assertEquals(listOf(0, 100), progress)
        val install = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)

        // The file changes after the manifest was made: the download no longer matches its sha256.
        apk.writeBytes(apk.readBytes() + 1)
        // The manifest still holds the size and sha256 computed when the server started. The
        // download is now one byte longer, so it fails and its file is removed.
        manager.startInstall(manifest)
        until { manager.state.value is FailedState }
        assertFalse(File(File(activity.cacheDir, "updates"), "update.apk").exists())
    }

    @Test
    fun withoutInstallPermissionTheSettingsOpen() {
        manager.checkForUpdate(false, null)
        until { manager.state.value is Available }
        val manifest = (manager.state.value as Available).manifest
        // Set after the check, before the install starts.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        manager.startInstall(manifest)
        // Without the permission, NeedsPermission is set during the startInstall call itself, with
        // no waiting.
        assertTrue(manager.state.value is NeedsPermission)
        // The settings intent targets this app's package as a package: URI.
        manager.openInstallSettings(manifest)
        val settings = shadowOf(activity.application).nextStartedActivity
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.action)
        assertEquals("package:com.calbelio.app", settings.dataString)
    }
}
