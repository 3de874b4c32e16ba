/*
 * Wraps a delivery update as a no-argument callback. Each invocation launches a coroutine in the
 * given scope that passes the order, token, callback and both shared states to markOrderDelivered.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState
import com.syrafen.driver.data.DriverOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MarkDeliveredAction(
    private val scope: CoroutineScope,
    private val order: DriverOrder,
    private val token: String,
    private val onStatusUpdated: () -> Unit,
    private val updating: MutableState<Boolean>,
    private val currentStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Each call launches its own coroutine, and this method itself does not block overlapping
        // calls.
        scope.launch {
            markOrderDelivered(
                order = order,
                token = token,
                onStatusUpdated = onStatusUpdated,
                updating = updating,
                currentStatus = currentStatus,
            )
        }
    }
}
