/*
 * Maps a pending order to its id, matching the (DriverOrder) -> Any key shape.
 */
package com.syrafen.driver.ui.screens

import com.syrafen.driver.data.DriverOrder

internal object PendingOrderIdSelector : (DriverOrder) -> Any {

    override fun invoke(order: DriverOrder): String = order.id
}
