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
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.syrafen.driver.ui.theme.SonicDriverTheme
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    var userLocation: Location? = null

    /**
     * Registered as a field so the launcher exists before the activity is started, which the
     * result API requires.
     */
    private val locPerm = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms -> 
        if (perms.isNotEmpty()) {
            var granted = false
            // Any single grant is enough, so a coarse-only grant still fetches a location.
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
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // osmdroid sends this as the user agent on tile requests, so it is set before any map is
        // shown.
        Configuration.getInstance().userAgentValue = packageName

        requestLocationPerms()

        setContent {
            SonicDriverTheme {
                // Passed as a lambda so DriverApp reads the latest userLocation rather than the
                // value at this point.
                DriverApp(this) { userLocation }
            }
        }
    }

    private fun requestLocationPerms() {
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
        try {
            val locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // GPS is tried first. The first provider with a cached fix wins. Any exception leaves
            // userLocation unchanged.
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
