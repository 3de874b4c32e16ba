/*
 * Renders the bold header above the pending-orders list with the current number of pending orders
 * from shared state.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrafen.driver.data.DriverOrder

internal class PendingOrdersHeaderItem(private val pendingOrders: MutableState<List<DriverOrder>>) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The count is read from state during composition, so it updates as orders arrive or
        // leave; an empty list shows (0).
        Text(
            "🔔 طلبات جديدة (${pendingOrders.value.size})",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
