/*
 * Renders the bold header above the active-orders list, showing how many active orders the shared
 * state holds.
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

internal class ActiveOrdersHeaderItem(private val activeOrders: MutableState<List<DriverOrder>>) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading activeOrders.value during composition subscribes this header to the state, so
        // the count redraws when the list changes; for example, three orders show (3).
        Text(
            "📋 طلباتك النشطة (${activeOrders.value.size})",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
