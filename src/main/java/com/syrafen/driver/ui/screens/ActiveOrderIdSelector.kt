/*
 * Maps an active order to its id, matching the (DriverOrder) -> Any key-function shape.
 */
package com.syrafen.driver.ui.screens

import com.syrafen.driver.data.DriverOrder

internal object ActiveOrderIdSelector : (DriverOrder) -> Any {

    override fun invoke(order: DriverOrder): String = order.id
}
