/*
 * Suspends while the API sets the order status to delivered, so callers must run it in a
 * coroutine; unlike the on_the_way launcher it leaves launching to them.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.updateDriverOrderStatus

/** Marks the order delivered: updates the API, then the local state on success. */
internal suspend fun markOrderDelivered(
    order: DriverOrder,
    token: String,
    onStatusUpdated: () -> Unit,
    updating: MutableState<Boolean>,
    currentStatus: MutableState<String>,
) {
    updating.value = true

    val success = updateDriverOrderStatus(
        order.id,
        "delivered",
        null,
        null,
        token,
    )
    if (success) {
        currentStatus.value = "delivered"
        onStatusUpdated()
    }

    // Runs whether or not the update succeeded, so the updating indicator is released in both
    // cases.
    updating.value = false
}
