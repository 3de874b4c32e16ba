/*
 * Binds one order to a selection callback; invoking it passes that order on.
 */
package com.syrafen.driver.ui.screens

import com.syrafen.driver.data.DriverOrder

internal class OrderSelectAction(
    private val onOrderSelected: (DriverOrder) -> Unit,
    private val order: DriverOrder,
) : () -> Unit {

    override fun invoke() {
        onOrderSelected(order)
    }
}
