/*
 * Keeps the started app running for a set time by alternately advancing Robolectric's main looper
 * and sleeping in real time. This lets the server answer outside clients while UI work posted to
 * the looper still runs. On a fixed schedule it draws the window to a PNG and can press one key
 * after each shot, so a scripted key list captures a series of screens.
 */
package com.calbelio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import app.calbelio.AppContext
import app.calbelio.AppPrefs
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's start under Robolectric (not part of the test suite, see README):
 *   mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dcalbelio.runSeconds=120
 * MainActivity starts CalbeLioService, whose server answers on 127.0.0.1:43210 (or the next free
 * port); every calbelio.shotSeconds (10) the window is written to target/screenshots/app-N.png.
 * -Dcalbelio.updateUrls=http://127.0.0.1:8080/manifest.json points the update check at the stand-in;
 * -Dcalbelio.keys=82,4,21 presses one key (Android key codes) after each screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class RunApp {
    @Test
    fun run() {
        val seconds = System.getProperty("calbelio.runSeconds")?.toLong() ?: 120L
        val shotEvery = System.getProperty("calbelio.shotSeconds")?.toLong() ?: 10L
        val activity = TestApp.start().get()
        // commit() writes at once, so the update address is in place before the loop lets any UI
        // work run.
        System.getProperty("calbelio.updateUrls")?.let { AppPrefs.sp.edit().putString("update_urls", it).commit() }
        println("RunApp: serving on http://127.0.0.1:${AppContext.port} for $seconds s")
        val dir = File(System.getProperty("calbelio.screenshotDir") ?: "target/screenshots").apply { mkdirs() }
        val looper = shadowOf(Looper.getMainLooper())
        val start = System.currentTimeMillis()
        var shot = 0
        // Entries that are not whole numbers are dropped, so "82,x,4" gives [82, 4], and 4 is
        // pressed after the second shot rather than the third.
        val keys = System.getProperty("calbelio.keys")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
        while (System.currentTimeMillis() - start < seconds * 1000) {
            // Each pass moves the looper's clock 100 ms and also sleeps 100 ms, so app time and
            // wall time advance roughly together.
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            // Shot k is due once k × shotEvery seconds have passed: with the default of 10, shots
            // come at 0, 10 and 20 s. A late pass takes only one shot, so missed shots are caught
            // up one per pass.
            if ((System.currentTimeMillis() - start) / 1000 >= shot * shotEvery) {
                // Robolectric's legacy graphics cannot draw a PNG: -Drobolectric.graphicsMode=NATIVE can (x86_64).
                runCatching {
                    val view = activity.window.decorView
                    // createBitmap refuses a zero width or height, so a view not yet laid out
                    // still gets a 1×1 bitmap.
                    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(dir, "app-$shot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                    .onSuccess { println("RunApp: wrote ${File(dir, "app-$shot.png")}") }
                    .onFailure { println("RunApp: no PNG in this graphics mode (${it.javaClass.simpleName})") }
                // Key i follows shot i; both down and up are sent so that the press is complete.
                keys.getOrNull(shot)?.let {
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
                }
                shot++
            }
        }
    }
}
