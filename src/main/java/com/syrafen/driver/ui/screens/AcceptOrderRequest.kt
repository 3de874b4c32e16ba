/*
 * Accepts an order by passing its id, driver id and token to acceptOrder.
 */
package com.syrafen.driver.ui.screens

import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.acceptOrder

internal suspend fun acceptOrderRequest(order: DriverOrder, driverId: String, token: String) {
    acceptOrder(order.id, driverId, token)
}
