/*
 * Marks one delivery order as at the store on click: busy is raised, apiPatch runs in the given
 * scope, then busy is cleared and onStatusChanged is called.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.apiPatch
import com.syrafen.driver.data.isoNow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActiveOrderAtStoreClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val order: DriverOrder,
    private val token: String,
    private val onStatusChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            // The id=eq. filter limits the update to this order only, and arrived_store_at is
            // stamped with isoNow().
            apiPatch("delivery_orders?id=eq.${order.id}", """{"status":"at_store","arrived_store_at":"${isoNow()}"}""", token)
            busy.value = false
            onStatusChanged()
        }
    }
}
