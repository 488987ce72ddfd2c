/*
 * One end-to-end check of start-up: MainActivity starts the service, whose HTTP server answers
 * /health and /info with the identity kept in AppPrefs. The service also advertises itself over
 * NSD with the same name, port and device ID, and posts one notification naming the address it
 * listens on.
 */
package com.calbelio.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.nsd.NsdManager
import app.calbelio.AppContext
import app.calbelio.AppPrefs
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityStartsTheServiceWhoseServerAnswers() {
        TestApp.start()
        assertEquals("ok", TestApp.get("/health").body)
        val info = TestApp.get("/info").json
        assertEquals(AppPrefs.getOrCreateDeviceId(), info["deviceId"]!!.jsonPrimitive.content)
        assertEquals(AppPrefs.getDeviceName(), info["name"]!!.jsonPrimitive.content)
        // jsonPrimitive.content gives a number's digits as text, so the port is compared as a
        // string.
        assertEquals(AppContext.port.toString(), info["app"]!!.jsonObject["port"]!!.jsonPrimitive.content)
        assertTrue(info["device"]!!.jsonObject["class"]!!.jsonPrimitive.content.isNotEmpty())
        assertTrue(info["capabilities"]!!.jsonArray.any { it.jsonPrimitive.content == "render" })

        TestApp.idle()
        val nsd = AppContext.ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
        // The registration is looked up by the listener the app passed to NsdManager; the !! fails
        // the test if nothing was registered with that listener.
        val advertised = shadowOf(nsd).getRegisteredServiceInfo(AppContext.registrationListener)!!
        assertEquals(AppPrefs.getDeviceName(), advertised.serviceName)
        assertEquals("_calbelio._tcp", advertised.serviceType)
        assertEquals(AppContext.port, advertised.port)
        // TXT attributes are raw bytes, decoded here with the default charset.
        assertEquals(AppPrefs.getOrCreateDeviceId(), String(advertised.attributes["deviceId"]!!))
        assertTrue(AppContext.serviceRegistered)

        val notifications = shadowOf(AppContext.ctx.getSystemService(NotificationManager::class.java))
        val text = notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT)!!
        // Only digits and dots are accepted before the port, so the text must show an IPv4-style
        // address and the actual port.
        assertTrue(text, text.matches(Regex("Listening on [0-9.]+:${AppContext.port}")))
    }
}
