/*
 * Tests live location for a driver: pushing the last known position when an order is opened,
 * DriverLocationService starting and sending fixes, and the LocationQuality rules that filter,
 * throttle and pick fixes. Fixes are built by fix and handed out through the shadow
 * LocationManager, and the main looper is then idled so that listeners run as they would on a
 * device. Service tests first save the driver's uid, token and optionally an order id as prefs,
 * then start the service with Robolectric.buildService.
 */
package com.syrafen.driver

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syrafen.driver.data.savePref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    init { Backend }

    @get:Rule
    val rule = createEmptyComposeRule()

    private val locationManager get() = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Builds a test fix; a null accuracy leaves the Location without any accuracy, which the
     * quality rules treat as the worst.
     */
    private fun fix(lat: Double, lng: Double, accuracy: Float? = 10f, time: Long = System.currentTimeMillis(), provider: String = LocationManager.NETWORK_PROVIDER) =
        Location(provider).apply {
            latitude = lat; longitude = lng; this.time = time
            if (accuracy != null) this.accuracy = accuracy
        }

    /** Hands a fix to the listeners, on the main looper as the system does. */
    private fun simulate(location: Location) {
        shadowOf(locationManager).simulateLocation(location)
        // Idling runs the posted listener callbacks now instead of later.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun grantLocation() = shadowOf(appContext as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun openOrderPushesTheLastKnownPosition() {
        grantLocation()
        // GPS is enabled with a last known fix, so opening the order can send 30.1, 31.3 without
        // waiting for a new fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.1, 31.3))
        val driver = newDriver(registered = true)
        val id = newOrder("status" to "accepted", "driver_id" to driver.uid, "store_name" to "Gps Mart")
        launchSignedIn(driver).use {
            rule.waitForText("🏪 Gps Mart")
            rule.onNodeWithText("🏪 Gps Mart").performClick()
            // The position must reach both the order row and the driver's own row.
            rule.waitForServer { Backend.row("delivery_orders", id)["driver_lat"] == 30.1 }
            assertEquals(31.3, Backend.row("delivery_orders", id)["driver_lng"])
            assertEquals(30.1, Backend.row("drivers", driver.uid)["lat"])
            assertEquals(31.3, Backend.row("drivers", driver.uid)["lng"])
        }
    }

    private fun saveSession(driver: TestDriver, orderId: String?) {
        savePref(appContext, "driver_uid", driver.uid)
        savePref(appContext, "driver_token", driver.token)
        // The order id is only written when one is given.
        if (orderId != null) savePref(appContext, "active_order_id", orderId)
    }

    @Test
    fun serviceRefusesWithoutPermissionOrOrder() {
        val driver = newDriver(registered = true)
        // Without location permission, the service stops itself even though an order is saved.
        saveSession(driver, newOrder())
        val refused = Robolectric.buildService(DriverLocationService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(refused).isStoppedBySelf)

        grantLocation()
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // With permission and an enabled provider but an empty order id, the service keeps running
        // yet sends nothing.
        savePref(appContext, "active_order_id", "")
        val service = Robolectric.buildService(DriverLocationService::class.java).create().startCommand(0, 1).get()
        assertFalse(shadowOf(service).isStoppedBySelf)
        simulate(fix(29.9, 31.2))
        // Real time for any upload to land; the driver's lat must still be null.
        Thread.sleep(500)
        assertNull(Backend.row("drivers", driver.uid)["lat"])
    }

    @Test
    fun serviceSendsAnAcceptedFix() {
        grantLocation()
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val driver = newDriver(registered = true)
        val id = newOrder("status" to "picked_up", "driver_id" to driver.uid)
        saveSession(driver, id)
        // Permission, an enabled provider and a saved picked_up order let the service run, and the
        // first fix is sent.
        Robolectric.buildService(DriverLocationService::class.java).create().startCommand(0, 1)
        simulate(fix(29.95, 31.25))
        rule.waitForServer { Backend.row("delivery_orders", id)["driver_lat"] == 29.95 }
        assertEquals(31.25, Backend.row("drivers", driver.uid)["lng"])
    }

    @Test
    fun qualityRules() {
        val now = System.currentTimeMillis()
        // Reference fix for the comparisons: 40 m accuracy at now.
        val here = fix(30.0, 31.0, 40f, now)
        // Accuracy limit: 85 m with nothing to compare; a worse fix never passes.
        assertTrue(LocationQuality.shouldAccept(fix(30.0, 31.0, 85f), null))
        assertFalse(LocationQuality.shouldAccept(fix(30.0, 31.0, 86f), null))
        // Even a move of about 111 km a minute later does not lift the 86 m fix over the limit.
        assertFalse(LocationQuality.shouldAccept(fix(31.0, 31.0, 86f, now + 60_000), here))
        // A fix without accuracy counts as the worst.
        assertFalse(LocationQuality.shouldAccept(fix(30.0, 31.0, null), null))
        // Much better accuracy, a meaningful move, a fresher fix or a good GPS fix each pass alone.
        assertTrue(LocationQuality.shouldAccept(fix(30.0, 31.0, 27f, now), here))
        // Against the 40 m fix, 27 m counts as much better and 29 m does not, so the cut-off lies
        // between them.
        assertFalse(LocationQuality.shouldAccept(fix(30.0, 31.0, 29f, now), here))
        // 0.0003 degrees of latitude is about 33 m; that move passes at 55 m accuracy but not at
        // 56 m.
        assertTrue(LocationQuality.shouldAccept(fix(30.0003, 31.0, 55f, now), here))
        assertFalse(LocationQuality.shouldAccept(fix(30.0003, 31.0, 56f, now), here))
        // A fix 20 s newer passes up to 60 m accuracy.
        assertTrue(LocationQuality.shouldAccept(fix(30.0, 31.0, 60f, now + 20_000), here))
        assertFalse(LocationQuality.shouldAccept(fix(30.0, 31.0, 61f, now + 20_000), here))
        // The same 35 m fix passes from GPS but not from the network provider.
        assertTrue(LocationQuality.shouldAccept(fix(30.0, 31.0, 35f, now, LocationManager.GPS_PROVIDER), here))
        assertFalse(LocationQuality.shouldAccept(fix(30.0, 31.0, 35f, now), here))

        // Pushing: the first accepted fix, then 25 m of movement or 10 s.
        assertTrue(LocationQuality.shouldPush(here, null))
        // 5 s later and no move: not pushed, even though it is more accurate.
        val better = fix(30.0, 31.0, 10f, now + 5_000)
        assertFalse(LocationQuality.shouldPush(better, here))
        // 10 s later: pushed.
        assertTrue(LocationQuality.shouldPush(fix(30.0, 31.0, 10f, now + 10_000), here))
        // About 33 m of movement after 1 s: pushed.
        assertTrue(LocationQuality.shouldPush(fix(30.0003, 31.0, 10f, now + 1_000), here))

        // Best of: worse than 120 m is dropped, the most accurate wins, the newest breaks a tie.
        val old = fix(30.0, 31.0, 20f, now - 1_000)
        val new = fix(30.1, 31.0, 20f, now)
        // old and new tie at 20 m, so the newer one wins; the 30 m fix loses on accuracy.
        assertEquals(new, LocationQuality.bestOf(listOf(old, new, fix(30.2, 31.0, 30f))))
        assertNull(LocationQuality.bestOf(listOf(fix(30.0, 31.0, 121f))))
        // 120 m is still kept; the result is compared by accuracy because the expected fix is a
        // separate object.
        assertEquals(fix(30.0, 31.0, 120f).accuracy, LocationQuality.bestOf(listOf(fix(30.0, 31.0, 120f)))!!.accuracy)
    }
}
