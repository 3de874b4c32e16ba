@file:JvmName("DriverLocationServiceKt")

package com.syrafen.driver

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/**
 * Because this uses startForegroundService, the service must call startForeground promptly.
 */
fun startDriverLiveTracking(context: Context) {
    val intent = Intent(context, DriverLocationService::class.java)
    ContextCompat.startForegroundService(context, intent)
}

/**
 * Stopping runs onDestroy, which removes location updates and cancels pending pushes.
 */
fun stopDriverLiveTracking(context: Context) {
    context.stopService(Intent(context, DriverLocationService::class.java))
}
