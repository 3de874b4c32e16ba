/*
 * Marks one order picked up on click: busy is raised, markOrderPickedUp runs in the supplied scope
 * with the order id and token, then busy is lowered and onStatusChanged is called.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.markOrderPickedUp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActiveOrderPickedUpClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val order: DriverOrder,
    private val token: String,
    private val onStatusChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            markOrderPickedUp(order.id, token)
            busy.value = false
            onStatusChanged()
        }
    }
}
