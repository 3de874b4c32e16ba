/*
 * Wraps the accept request for one order into a no-argument callback; each invoke launches it in
 * the given scope and returns without waiting.
 */
package com.syrafen.driver.ui.screens

import com.syrafen.driver.data.DriverOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcceptOrderAction(
    private val scope: CoroutineScope,
    private val order: DriverOrder,
    private val driverId: String,
    private val token: String,
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            acceptOrderRequest(order, driverId, token)
        }
    }
}
