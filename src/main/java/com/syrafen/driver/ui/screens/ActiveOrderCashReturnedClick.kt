/*
 * Records cash as returned for one order on click: busy goes true, apiPatch runs in the given
 * scope, then busy goes false and onStatusChanged is called.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.apiPatch
import com.syrafen.driver.data.isoNow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActiveOrderCashReturnedClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val order: DriverOrder,
    private val token: String,
    private val onStatusChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            // Sets status to cash_returned and stamps cash_returned_at with isoNow(), only for the
            // row matching this order's id.
            apiPatch("delivery_orders?id=eq.${order.id}", """{"status":"cash_returned","cash_returned_at":"${isoNow()}"}""", token)
            busy.value = false
            onStatusChanged()
        }
    }
}
