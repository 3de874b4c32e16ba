/*
 * The driver's home screen: a top bar with a logout dialog, then a list whose items come from
 * DriverHomeScreenLazyContent, plus the cards that list shows. DriverHomeScreen owns the state. A
 * loop in a LaunchedEffect polls the backend every 5 s and writes the results into state holders
 * the list reads. It also starts or stops live tracking whenever the order being driven changes.
 * Click handlers are built by helpers that receive the scope and the same state holders.
 * OrderSummary is the shared body of the pending and active order cards.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.DriverProfile
import com.syrafen.driver.data.fetchActiveOrders
import com.syrafen.driver.data.fetchPendingOrders
import com.syrafen.driver.data.fetchTodayStats
import com.syrafen.driver.data.savePref
import com.syrafen.driver.startDriverLiveTracking
import com.syrafen.driver.stopDriverLiveTracking
import com.syrafen.driver.ui.theme.driverBg
import com.syrafen.driver.ui.theme.driverGreen
import com.syrafen.driver.ui.theme.driverMuted
import com.syrafen.driver.ui.theme.driverNavy
import com.syrafen.driver.ui.theme.driverRed
import kotlinx.coroutines.delay

/**
 * Card background, also used by OnlineSwitchItem; GreenOnline is the theme green used there for
 * the checked switch track.
 */
val CardBg = Color.White
val GreenOnline = driverGreen

/** Statuses in which the driver is on the way with the order, so live tracking runs. */
private val trackedStatuses = listOf("accepted", "at_store", "picked_up", "on_the_way")

/**
 * The state holders themselves, not their values, go to DriverHomeScreenLazyContent, so a write
 * there to isOnline restarts the polling effect keyed on isOnline.value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverHomeScreen(
    token: String,
    driverId: String,
    driverEmail: String,
    driverProfile: DriverProfile?,
    onSelectOrder: (DriverOrder) -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the profile's flag; with no profile yet the driver starts offline.
    val isOnline = remember { mutableStateOf(driverProfile?.is_online ?: false) }
    val todayTrips = remember { mutableStateOf(0) }
    val todayEarnings = remember { mutableStateOf(0.0) }
    val activeOrders = remember { mutableStateOf<List<DriverOrder>>(emptyList()) }
    val pendingOrders = remember { mutableStateOf<List<DriverOrder>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }

    // Reloads every 5 s while shown; going on- or offline restarts it at once.
    LaunchedEffect(isOnline.value) {
        // The spinner shows only when going online with no pending orders listed yet; later passes
        // refresh the lists silently, and offline it is always false.
        loading.value = isOnline.value && pendingOrders.value.isEmpty()
        // "" matches no order, so the first pass either starts tracking or stops what may still run.
        var trackedOrderId: String? = ""
        while (true) {
            // Active orders are fetched before pending ones and both lists are set together, so an
            // order being accepted never stands in both (the list keys are order ids).
            val active = fetchActiveOrders(driverId, token)
            // Offline, pending orders and today's stats are not fetched, so pendingOrders and the
            // counters keep what the last online pass left; active orders refresh in both modes.
            if (isOnline.value) {
                val pending = fetchPendingOrders(token)
                // A failed call gives (0, 0.0), because the table query turns any failure into an
                // empty list.
                val (trips, earnings) = fetchTodayStats(driverId, token)
                pendingOrders.value = pending
                todayTrips.value = trips
                todayEarnings.value = earnings
            }
            activeOrders.value = active
            // Cleared after the first pass whether or not the calls succeeded, since a failed
            // fetch yields an empty list rather than an error.
            loading.value = false
            // The first active order in a travelling status is tracked; delivered orders are
            // listed but not tracked. For example, [delivered #7, picked_up #9] tracks #9, and
            // [delivered #7] gives null.
            val tracked = active.firstOrNull { it.status in trackedStatuses }?.id
            // Tracking is touched only when the tracked id changes, not every 5 s. A switch from
            // #9 to #12 saves #12 and calls start again with no stop in between.
            if (tracked != trackedOrderId) {
                trackedOrderId = tracked
                if (tracked != null) {
                    // The id is saved before tracking starts, and is left in place when tracking
                    // later stops.
                    savePref(context, "active_order_id", tracked)
                    startDriverLiveTracking(context)
                } else {
                    stopDriverLiveTracking(context)
                }
            }
            // Cancelling the effect (isOnline changing or the screen leaving composition) ends the
            // loop at this suspension point or inside a fetch. Leaving composition does not call
            // stopDriverLiveTracking; outside this loop, only the logout confirm below does.
            delay(5000)
        }
    }

    // Scaffold passes pad, the space taken by the top bar, which the list applies before its own
    // 16 dp content padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(driverProfile?.name ?: "", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp) },
                actions = {
                    IconButton(onClick = LogoutOpenClick(showLogoutDialog)) {
                        Icon(Icons.AutoMirrored.Filled.Logout, "تسجيل الخروج", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = driverNavy)
            )
        },
        containerColor = driverBg
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The helper's result is invoked with this LazyListScope, so the items it declares
            // join this LazyColumn. Since it gets the holders, it reads their current values on
            // each recomposition.
            DriverHomeScreenLazyContent(
                isOnline, scope, driverId, token, todayTrips, todayEarnings, activeOrders,
                onSelectOrder, loading, pendingOrders
            )(this)
        }
    }

    // Shown only while showLogoutDialog is true; the open, dismiss and confirm helpers all receive
    // that same holder.
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = LogoutDismissClick(showLogoutDialog),
            title = { Text("تسجيل الخروج") },
            text = { Text("هل تريد تسجيل الخروج؟") },
            confirmButton = {
                TextButton(onClick = LogoutConfirmClick({ stopDriverLiveTracking(context); onLogout() }, showLogoutDialog)) {
                    Text("خروج", color = driverRed)
                }
            },
            dismissButton = {
                TextButton(onClick = LogoutDismissClick(showLogoutDialog)) { Text("إلغاء") }
            }
        )
    }
}

/**
 * Emits into the caller's Column, so the Row and the Texts after it stack vertically inside each
 * card.
 */
@Composable
private fun OrderSummary(order: DriverOrder) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the type label the free width, pushing the total to the row's end.
        Text(orderTypeLabel(order.order_type), color = driverMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // %.0f rounds half-up to a whole number using the default locale's digits, so a total of
        // 42.5 shows as 43.
        Text("${"%.0f".format(order.total)} ج.م", color = driverNavy, fontWeight = FontWeight.Black, fontSize = 16.sp)
    }
    // A null or blank store name drops the line rather than showing an empty label.
    if (!order.store_name.isNullOrBlank()) {
        Text("🏪 ${order.store_name}", color = driverNavy, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
    Text("📍 ${order.customer_address}", color = driverNavy, fontSize = 13.sp)
}

@Composable
fun PendingOrderCard(order: DriverOrder, onAccept: () -> Unit) {
    // Remembered per card; the button is enabled only while it is false, and the accept action and
    // button content both receive it.
    val accepting = remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardBg),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OrderSummary(order)
            Button(
                onClick = PendingOrderCardAcceptAction(onAccept, accepting),
                enabled = !accepting.value,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = driverGreen),
                content = PendingOrderCardButtonContent(accepting)
            )
        }
    }
}

@Composable
fun ActiveOrderCard(
    order: DriverOrder,
    token: String,
    driverId: String,
    onClick: () -> Unit,
    onStatusChanged: () -> Unit
) {
    // busy disables the step button and swaps its label for a spinner; whichever step helper the
    // status selects receives it.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // The one next step for each status, and the button that takes it.
    val next: Pair<String, () -> Unit>? = when (order.status) {
        "accepted" -> "🏪 وصلت للمتجر" to ActiveOrderAtStoreClick(scope, busy, order, token, onStatusChanged)
        "at_store" -> "🛵 تم الاستلام" to ActiveOrderPickedUpClick(scope, busy, order, token, onStatusChanged)
        "picked_up", "on_the_way" -> "📦 تم التسليم" to ActiveOrderDeliveredClick(scope, busy, order, token, onStatusChanged)
        "delivered" -> "💵 تم توريد الكاش" to ActiveOrderCashReturnedClick(scope, busy, order, token, onStatusChanged)
        else -> null
    }
    // A tap anywhere on the card calls onClick, while the step button inside handles only the
    // status change.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardBg),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A pill whose color, emoji and label all come from the status string.
            Box(
                Modifier.clip(RoundedCornerShape(20.dp)).background(statusColor(order.status))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text("${statusEmoji(order.status)} ${statusLabel(order.status)}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            OrderSummary(order)
            // Statuses without a next step, such as cash_returned or any unknown value, get no
            // button.
            if (next != null) {
                Button(
                    onClick = next.second,
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = statusColor(order.status))
                ) {
                    // While busy, a small white spinner replaces the step label.
                    if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text(next.first, color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Size comes from the caller's modifier; the inner column fills it and centres emoji, value and
 * label.
 */
@Composable
fun StatCard(emoji: String, value: String, label: String, modifier: Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardBg),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(emoji, fontSize = 20.sp)
            Text(value, color = driverNavy, fontWeight = FontWeight.Black, fontSize = 18.sp)
            Text(label, color = driverMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Centred placeholder shared by the offline and empty list items.
 */
@Composable
private fun HomeMessage(emoji: String, title: String, text: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(emoji, fontSize = 44.sp)
        Spacer(Modifier.height(8.dp))
        Text(title, color = driverNavy, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Text(text, color = driverMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * List item contents kept as top-level vals, so every pass passes the same lambda instance to its
 * item.
 */
val OfflineMessageItem: @Composable LazyItemScope.() -> Unit = {
    HomeMessage("😴", "وضع عدم الاتصال", "فعّل الاتصال لترى الطلبات الجديدة")
}

val LoadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = driverGreen)
    }
}

val EmptyOrdersItem: @Composable LazyItemScope.() -> Unit = {
    HomeMessage("📭", "لا توجد طلبات الآن", "ستظهر الطلبات الجديدة هنا")
}
