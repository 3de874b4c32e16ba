/*
 * Wraps a toggleDriverOnline call for one driver, and run must be called from a coroutine.
 */
package com.syrafen.driver.ui.screens

import com.syrafen.driver.data.toggleDriverOnline

internal class ToggleDriverOnlineAction(
    private val driverId: String,
    private val newVal: Boolean,
    private val token: String,
) {
    suspend fun run() {
        toggleDriverOnline(driverId, newVal, token)
    }
}
