/*
 * Decides which location fixes are worth keeping and sending, using reported accuracy, distance
 * moved, fix age and provider. Fixes without accuracy count as infinitely poor. shouldPush builds
 * on shouldAccept, so every pushed fix also passes the acceptance test against the last pushed
 * one.
 */
package com.syrafen.driver

import android.location.Location
import android.location.LocationManager

object LocationQuality {
    private const val MAX_ACCEPTABLE_ACCURACY = 85f
    private const val MIN_MEANINGFUL_MOVE_METERS = 25f
    private const val STALE_FIX_MS = 20_000L
    private const val MUCH_BETTER_ACCURACY_METERS = 12f

    // Accepts a fix if it is accurate enough and improves on the current one in accuracy, position, age or source.
    fun shouldAccept(newLocation: Location, current: Location?): Boolean {
        val newAccuracy = accuracyOf(newLocation)
        // With no reference fix, only accuracy counts, so a first fix of 90 m is rejected and one
        // of 85 m is accepted.
        if (current == null) return newAccuracy <= MAX_ACCEPTABLE_ACCURACY

        val currentAccuracy = accuracyOf(current)
        if (newAccuracy > MAX_ACCEPTABLE_ACCURACY) return false

        // Example: current 40 m, new 25 m gives 37 < 40, so the new fix is accepted on accuracy
        // alone.
        val accuracyMuchBetter = newAccuracy + MUCH_BETTER_ACCURACY_METERS < currentAccuracy
        val movedMeaningfully = distanceMeters(current.latitude, current.longitude, newLocation.latitude, newLocation.longitude) >= MIN_MEANINGFUL_MOVE_METERS
        // A missing time on the current fix is taken as 0, which makes any dated new fix count as
        // fresher; a missing time on the new fix is taken as now.
        val newLocationFresher = (newLocation.time.takeIf { it > 0 } ?: System.currentTimeMillis()) - (current.time.takeIf { it > 0 } ?: 0L) >= STALE_FIX_MS

        return accuracyMuchBetter ||
            (movedMeaningfully && newAccuracy <= 55f) ||
            (newLocationFresher && newAccuracy <= 60f) ||
            (newLocation.provider == LocationManager.GPS_PROVIDER && newAccuracy <= 35f)
    }

    fun shouldPush(newLocation: Location, lastPushed: Location?): Boolean {
        if (!shouldAccept(newLocation, lastPushed)) return false
        if (lastPushed == null) return true

        val movedMeters = distanceMeters(lastPushed.latitude, lastPushed.longitude, newLocation.latitude, newLocation.longitude)
        val elapsedMs = (newLocation.time.takeIf { it > 0 } ?: System.currentTimeMillis()) - (lastPushed.time.takeIf { it > 0 } ?: 0L)
        // After the acceptance test, a fix is sent if it moved at least 25 m or is at least 10 s
        // newer than the last push; 5 m after 12 s is sent, 5 m after 6 s is not.
        return movedMeters >= MIN_MEANINGFUL_MOVE_METERS || elapsedMs >= 10_000L
    }

    /**
     * Drops fixes worse than 120 m, then picks the smallest accuracy value, breaking ties by the
     * newest time; returns null when nothing remains.
     */
    fun bestOf(locations: List<Location>): Location? {
        return locations
            .filter { accuracyOf(it) <= 120f }
            .minWithOrNull(compareBy<Location> { accuracyOf(it) }.thenByDescending { it.time })
    }

    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lng1, lat2, lng2, results)
        // distanceBetween writes the distance in meters to the first slot of the array.
        return results[0]
    }

    private fun accuracyOf(location: Location): Float = if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE
}
