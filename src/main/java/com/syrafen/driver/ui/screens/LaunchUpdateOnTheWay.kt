/*
 * Packages the start-delivery click handler: each invocation launches a coroutine in the given
 * scope that asks the API to set the order status to on_the_way. The updating flag is raised while
 * the call runs, and currentStatus and onStatusUpdated change only when the API reports success.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.updateDriverOrderStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchUpdateOnTheWay(
    private val scope: CoroutineScope,
    private val order: DriverOrder,
    private val token: String,
    private val onStatusUpdated: () -> Unit,
    private val updating: MutableState<Boolean>,
    private val currentStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            updating.value = true

            // Start delivering: set the status to on_the_way
            val success = updateDriverOrderStatus(
                order.id,
                "on_the_way",
                null,
                null,
                token,
            )
            // On failure the status stays as it was and no callback fires; only the updating flag
            // is cleared below.
            if (success) {
                currentStatus.value = "on_the_way"
                onStatusUpdated()
            }

            updating.value = false
        }
    }
}
