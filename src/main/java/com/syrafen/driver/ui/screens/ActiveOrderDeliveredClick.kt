/*
 * Marks one order delivered on click: busy is raised, apiPatch runs in the supplied scope, then
 * busy is lowered and onStatusChanged is called.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.apiPatch
import com.syrafen.driver.data.isoNow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActiveOrderDeliveredClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val order: DriverOrder,
    private val token: String,
    private val onStatusChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            // One request sets the delivered status, its isoNow() timestamp and cash_collected to
            // true together for this order's id.
            apiPatch("delivery_orders?id=eq.${order.id}", """{"status":"delivered","delivered_at":"${isoNow()}","cash_collected":true}""", token)
            busy.value = false
            onStatusChanged()
        }
    }
}
