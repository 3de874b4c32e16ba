/*
 * Draws a row of three stat cards for today's trip count, today's earnings and the number of
 * active orders, each read from shared state so the row recomposes when any of them changes.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrafen.driver.data.DriverOrder

internal class StatsRowItem(
    private val todayTrips: MutableState<Int>,
    private val todayEarnings: MutableState<Double>,
    private val activeOrders: MutableState<List<DriverOrder>>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // weight(1f) on each card splits the remaining row width equally after the two 12dp gaps.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            StatCard(
                "🚀",
                todayTrips.value.toString(),
                "رحلات اليوم",
                Modifier.weight(1f),
            )
            // Earnings are shown with no decimal places, rounded by the default-locale formatter,
            // so 1234.6 appears as 1235.
            StatCard(
                "💰",
                String.format("%.0f", todayEarnings.value),
                "أرباح اليوم",
                Modifier.weight(1f),
            )
            StatCard(
                "📦",
                activeOrders.value.size.toString(),
                "طلبات نشطة",
                Modifier.weight(1f),
            )
        }
    }
}
