/*
 * Builds the driver home screen's lazy list as a function over LazyListScope, adding items in a
 * fixed order from the Compose state it holds. Each call reads the current state values, so the
 * items reflect the states at that call. The online toggle and stats always come first. Active
 * orders follow only when there are any. Then at most one of these is added, in priority order:
 * offline message, loading, empty message or pending orders.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syrafen.driver.data.DriverOrder
import kotlinx.coroutines.CoroutineScope

// Content of the driver home screen list: online toggle, stats, active orders,
// then either a status message or the pending orders.
internal class DriverHomeScreenLazyContent(
    private val isOnlineState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val driverId: String,
    private val token: String,
    private val todayTripsState: MutableState<Int>,
    private val todayEarningsState: MutableState<Double>,
    private val activeOrdersState: MutableState<List<DriverOrder>>,
    private val onOrderSelected: (DriverOrder) -> Unit,
    private val loadingState: MutableState<Boolean>,
    private val pendingOrdersState: MutableState<List<DriverOrder>>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { with(OnlineSwitchItem(isOnlineState, scope, driverId, token)) { invoke() } }
        lazyColumn.item { StatsRowItem(todayTripsState, todayEarningsState, activeOrdersState)(this) }
        if (activeOrdersState.value.isNotEmpty()) {
            lazyColumn.item { ActiveOrdersHeaderItem(activeOrdersState)(this) }
            // Keys let each row's state follow its order when the list changes. The click lambda
            // is remembered per onOrderSelected and order, so the card gets the same lambda across
            // recompositions until either changes.
            lazyColumn.items(activeOrdersState.value, key = ActiveOrderIdSelector) { order ->
                ActiveOrderCard(
                    order,
                    token,
                    driverId,
                    remember(onOrderSelected, order) { { onOrderSelected(order) } },
                    NoOpAction,
                )
            }
        }

        // Offline wins over loading, and the empty message needs both lists empty. For example,
        // when online, not loading, with 0 pending and 2 active orders, no status item is added
        // after the 2 active cards.
        if (!isOnlineState.value) {
            lazyColumn.item(content = OfflineMessageItem)
        } else if (loadingState.value) {
            lazyColumn.item(content = LoadingItem)
        } else if (pendingOrdersState.value.isEmpty() && activeOrdersState.value.isEmpty()) {
            lazyColumn.item(content = EmptyOrdersItem)
        } else if (pendingOrdersState.value.isNotEmpty()) {
            lazyColumn.item { PendingOrdersHeaderItem(pendingOrdersState)(this) }
            // Each pending card gets its own AcceptOrderAction built from the scope, that order,
            // driverId and token.
            lazyColumn.items(pendingOrdersState.value, key = PendingOrderIdSelector) { order ->
                PendingOrderCard(
                    order,
                    AcceptOrderAction(scope, order, driverId, token),
                )
            }
        }
    }
}
