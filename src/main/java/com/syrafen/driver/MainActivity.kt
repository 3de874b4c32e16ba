/*
 * Requests location permission, keeps the last known device fix, and hosts a Compose UI that moves
 * a driver through login, registration, the order list and order detail. DriverApp keeps the
 * session in remembered Compose state. On first composition it restores that session from saved
 * preferences. While an active order is open, it sends a GPS point every 10 seconds. Logging out
 * clears the preferences and resets every session field, which returns the UI to the login screen.
 */
package com.syrafen.driver

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.DriverProfile
import com.syrafen.driver.data.clearPrefs
import com.syrafen.driver.data.fetchDriverProfile
import com.syrafen.driver.data.pushDriverGps
import com.syrafen.driver.data.readPref
import com.syrafen.driver.data.savePref
import com.syrafen.driver.ui.screens.DriverHomeScreen
import com.syrafen.driver.ui.screens.DriverLoginScreen
import com.syrafen.driver.ui.screens.DriverRegistrationScreen
import com.syrafen.driver.ui.screens.OrderDetailScreen
import com.syrafen.driver.ui.theme.SonicDriverTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    /**
     * Null until fetchLocation finds a fix. DriverApp reads it through a lambda, and it is a plain
     * var rather than Compose state, so setting it causes no recomposition.
     */
    var userLocation: Location? = null

    private val locPerm = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms -> 
        if (perms.isNotEmpty()) {
            // One granted permission is enough, so a grant of coarse location alone still calls
            // fetchLocation. An empty result, as when the dialog is dismissed, does nothing.
            var granted = false
            for (entry in perms.entries) {
                if (entry.value) {
                    granted = true
                    break
                }
            }
            if (granted) {
                fetchLocation()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // osmdroid needs a user agent set before it loads map tiles, and the package name is used
        // for it.
        Configuration.getInstance().userAgentValue = packageName

        requestLocationPerms()

        setContent {
            SonicDriverTheme {
                // A lambda is passed instead of the value, so each call sees whatever
                // fetchLocation last stored.
                DriverApp(this) { userLocation }
            }
        }
    }

    private fun requestLocationPerms() {
        // Only fine location is checked, so a user who granted only coarse location is asked
        // again.
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            fetchLocation()
        } else {
            locPerm.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    private fun fetchLocation() {
        // Without permission, getLastKnownLocation throws a SecurityException. The catch swallows
        // it, and userLocation is left unchanged.
        try {
            val locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // GPS is tried before network, and the first enabled provider with a non-null fix
            // wins. For example, if GPS is on but has no fix while network has one, the network
            // fix is used.
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            for (provider in providers) {
                if (locManager.isProviderEnabled(provider)) {
                    val loc = locManager.getLastKnownLocation(provider)
                    if (loc != null) {
                        userLocation = loc
                        break
                    }
                }
            }
        } catch (_: Exception) { }
    }
}

@Composable
fun DriverApp(context: Context, getLocation: () -> Location?) {
    // An empty token or driverId means there is no session.
    var token by remember { mutableStateOf("") }
    var driverId by remember { mutableStateOf("") }
    var driverEmail by remember { mutableStateOf("") }
    var isLoggedIn by remember { mutableStateOf(false) }
    var isRegistered by remember { mutableStateOf(false) }
    var driverProfile by remember { mutableStateOf<DriverProfile?>(null) }
    var selectedOrder by remember { mutableStateOf<DriverOrder?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Load saved session
    LaunchedEffect(Unit) {
        // The session is restored only if both the token and uid are non-empty. If the profile
        // fetch returns null, isRegistered stays false, so the registration screen is shown.
        val saved_token = readPref(context, "driver_token")
        val saved_uid = readPref(context, "driver_uid")
        val saved_email = readPref(context, "driver_email")
        if (saved_token.isNotEmpty() && saved_uid.isNotEmpty()) {
            token = saved_token
            driverId = saved_uid
            driverEmail = saved_email
            isLoggedIn = true
            val profile = fetchDriverProfile(saved_uid, saved_token)
            if (profile != null) {
                driverProfile = profile
                isRegistered = true
            }
        }
    }

    // GPS tracking while on active delivery
    LaunchedEffect(selectedOrder, isLoggedIn, isRegistered) {
        // The loop is cancelled and restarted whenever any key changes. Going back (selectedOrder
        // = null) or logging out ends the tracking. The local copy allows the smart cast to
        // non-null.
        val order = selectedOrder
        if (!isLoggedIn || !isRegistered || order == null) return@LaunchedEffect
        val activeStatuses = listOf("accepted", "at_store", "picked_up", "on_the_way")
        // The status is checked only when the effect starts. A new status matters only once
        // selectedOrder is replaced with a value that is not equal to the old one.
        if (order.status !in activeStatuses) return@LaunchedEffect
        while (true) {
            val loc = getLocation()
            // Ticks with no fix send nothing. The delay still runs, so the rate stays at one
            // attempt every 10 seconds.
            if (loc != null) pushDriverGps(driverId, order.id, loc.latitude, loc.longitude, token)
            delay(10_000)
        }
    }

    when {
        // The order of the branches sets priority: login, then registration, then order detail,
        // then home.
        !isLoggedIn -> DriverLoginScreen { t, uid, email ->
            token = t; driverId = uid; driverEmail = email; isLoggedIn = true
            // Credentials are saved before the profile fetch, so the session survives a restart
            // even if that fetch fails.
            savePref(context, "driver_token", t)
            savePref(context, "driver_uid", uid)
            savePref(context, "driver_email", email)
            coroutineScope.launch {
                val profile = fetchDriverProfile(uid, t)
                if (profile != null) { driverProfile = profile; isRegistered = true }
            }
        }
        !isRegistered -> DriverRegistrationScreen(context, driverId, driverEmail, token) { profile ->
            driverProfile = profile; isRegistered = true
        }
        // The branch condition ensures selectedOrder is non-null here.
        selectedOrder != null -> OrderDetailScreen(
            order = selectedOrder!!,
            token = token,
            context = context,
            onStatusUpdated = { },
            onBack = { selectedOrder = null },
        )
        else -> DriverHomeScreen(
            token = token,
            driverId = driverId,
            driverEmail = driverEmail,
            driverProfile = driverProfile,
            onSelectOrder = { selectedOrder = it },
            onLogout = {
                clearPrefs(context)
                token = ""; driverId = ""; driverEmail = ""
                isLoggedIn = false; isRegistered = false; driverProfile = null
            },
        )
    }
}
