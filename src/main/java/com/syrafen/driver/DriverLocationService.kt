/*
 * Runs a foreground service that listens to the GPS and network location providers and hands
 * selected fixes for the active order to pushDriverGps. Each fix passes two filters from
 * LocationQuality. The listener keeps it only if it beats the last accepted fix. pushLocation then
 * sends it only if it clears shouldPush against the last sent fix. Both reference fixes are
 * mutable fields of the service, updated only when a fix passes. The top-level helpers start the
 * service as a foreground service and stop it; on start it posts its notification before
 * registering listeners.
 */
package com.syrafen.driver

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.syrafen.driver.data.pushDriverGps
import com.syrafen.driver.data.readPref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DriverLocationService : Service() {

    /**
     * SupervisorJob keeps one failed push from cancelling later ones, the IO dispatcher keeps
     * pushes off the main thread, and onDestroy cancels any pushes still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var locationManager: LocationManager? = null
    /**
     * Reference fix for shouldAccept in the listener; fixes pushed from getLastKnownLocation never
     * update it.
     */
    private var lastAcceptedLocation: Location? = null
    private var lastPushedLocation: Location? = null

    private val listener = LocationListener { location ->
        if (LocationQuality.shouldAccept(location, lastAcceptedLocation)) {
            lastAcceptedLocation = location
            pushLocation(location)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started through startForegroundService must call startForeground promptly or
        // the system stops it; 41 is the notification id, and its channel was created in onCreate.
        startForeground(41, trackingNotification())
        startLocationUpdates()
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // tracking again.
        return START_STICKY
    }

    override fun onDestroy() {
        // Unregistering is wrapped so a failure here cannot skip cancelling the scope below.
        try { locationManager?.removeUpdates(listener) } catch (_: Exception) {}
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Sonic live tracking",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun trackingNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Sonic Driver")
            .setContentText("سونيك لخدمات التوصيل")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough; with neither, the service ends itself instead of requesting
        // updates.
        if (!fine && !coarse) {
            stopSelf()
            return
        }

        try {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                if (locationManager?.isProviderEnabled(provider) == true) {
                    // Sends the cached fix at once so the order gets a position before the first
                    // update; it goes through pushLocation's checks but not the listener's.
                    locationManager?.getLastKnownLocation(provider)?.let(::pushLocation)
                    // GPS updates come at most every 4 s or 8 m, network updates every 8 s or 20
                    // m.
                    val minTime = if (provider == LocationManager.GPS_PROVIDER) 4000L else 8000L
                    val minDistance = if (provider == LocationManager.GPS_PROVIDER) 8f else 20f
                    locationManager?.requestLocationUpdates(provider, minTime, minDistance, listener)
                }
            }
        } catch (_: Exception) {
            // Any failure while registering, such as a security exception, ends the service.
            stopSelf()
        }
    }

    private fun pushLocation(location: Location) {
        val driverId = readPref(this, "driver_uid")
        val token = readPref(this, "driver_token")
        val orderId = readPref(this, "active_order_id")
        // Preferences are reread on each fix, so pushing stops or resumes as soon as these values
        // change; a blank value returns before lastPushedLocation is touched.
        if (driverId.isBlank() || token.isBlank() || orderId.isBlank()) return

        if (!LocationQuality.shouldPush(location, lastPushedLocation)) return
        // Recorded before the coroutine runs, so a failed send still counts as pushed for the next
        // comparison.
        lastPushedLocation = location

        scope.launch {
            pushDriverGps(driverId, orderId, location.latitude, location.longitude, token)
        }
    }

    companion object {
        const val CHANNEL_ID = "sonic_driver_tracking"
    }
}

fun startDriverLiveTracking(context: Context) {
    val intent = Intent(context, DriverLocationService::class.java)
    ContextCompat.startForegroundService(context, intent)
}

fun stopDriverLiveTracking(context: Context) {
    context.stopService(Intent(context, DriverLocationService::class.java))
}
