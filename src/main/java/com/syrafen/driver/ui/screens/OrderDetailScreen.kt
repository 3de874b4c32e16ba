package com.syrafen.driver.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.Gray
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.countUnreadMessages
import com.syrafen.driver.data.readPref
import com.syrafen.driver.data.updateDriverOrderStatus
import com.syrafen.driver.ui.theme.driverBg
import com.syrafen.driver.ui.theme.driverBlue as Blue
import com.syrafen.driver.ui.theme.driverGreen as Green
import com.syrafen.driver.ui.theme.driverMuted
import com.syrafen.driver.ui.theme.driverNavy
import com.syrafen.driver.ui.theme.driverOrange as Orange
import com.syrafen.driver.ui.theme.driverRed as Red
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(
    order: DriverOrder,
    token: String,
    context: Context,
    onStatusUpdated: () -> Unit,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Seeded once from order.status. After that it changes only through the action buttons below.
    var status by remember { mutableStateOf(order.status) }
    var updating by remember { mutableStateOf(false) }
    var showChat by remember { mutableStateOf(false) }
    // Stays 0 until the first poll returns. Closing the chat resets it to 0 until the next poll.
    var unreadCount by remember { mutableStateOf(0) }
    val driverName = "المندوب"
    val driverUid = readPref(context, "driver_uid")

    // Poll unread
    LaunchedEffect(order.id) {
        // Restarts only when order.id changes and stops when the screen leaves composition. Since
        // it sits above the chat early return, polling keeps running while the chat is open, every
        // 5000 ms.
        while (true) {
            unreadCount = countUnreadMessages(order.id, "driver", token)
            delay(5000)
        }
    }

    if (showChat) {
        DriverChatScreen(
            orderId = order.id,
            driverId = driverUid,
            driverName = driverName,
            token = token,
            chatWithRole = "customer",
            chatWithName = order.customer_name,
            onBack = { showChat = false; unreadCount = 0 }
        )
        // Returning here skips every remember call below, so their slots are dropped while the
        // chat is shown. Closing the chat builds a fresh MapView. The status, updating and
        // unreadCount states above survive.
        return
    }

    // Orders without coordinates fall back to a fixed point, so the map always has a center and a
    // marker.
    val lat = order.lat ?: 31.5
    val lng = order.lng ?: 31.18

    // Not keyed, so the starting center comes from lat/lng on first creation only. The update
    // block below re-centers on later passes.
    val mapView = remember {
        MapView(context).apply {
            // OpenStreetMap tile servers reject requests without an identifying user agent, so
            // this is set before any tile is fetched.
            Configuration.getInstance().userAgentValue = context.packageName
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(15.0)
            controller.setCenter(GeoPoint(lat, lng))
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("تفاصيل الطلب", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, null, tint = Color.White)
                    }
                },
                actions = {
                    // زر الشات
                    BadgedBox(badge = {
                        if (unreadCount > 0) Badge(containerColor = Red) {
                            Text(unreadCount.toString(), fontSize = 9.sp)
                        }
                    }) {
                        IconButton(onClick = { showChat = true }) {
                            Icon(Icons.Default.Chat, null, tint = Color.White)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = driverNavy)
            )
        },
        containerColor = driverBg
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {

            // ── خريطة ──
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The update block clears overlays before adding the marker, so repeated runs
                // leave exactly one marker.
                AndroidView(
                    factory = { mapView },
                    modifier = Modifier.fillMaxSize(),
                    update = {
                        it.overlays.clear()
                        it.overlays.add(Marker(it).apply {
                            position = GeoPoint(lat, lng)
                            title = "عنوان العميل"
                            snippet = order.customer_address ?: ""
                            // Bottom-center anchoring puts the pin's tip, not its middle, on the
                            // customer point.
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        })
                        it.controller.setCenter(GeoPoint(lat, lng))
                        it.invalidate()
                    }
                )
                // شريط الحالة
                Box(Modifier.align(Alignment.TopStart).padding(12.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(statusColor(status))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(statusEmoji(status), fontSize = 14.sp)
                        Spacer(Modifier.width(6.dp))
                        Text(statusLabel(status), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // ── الكارد ──
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Column(
                    Modifier.fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // معلومات الأوردر
                    if (!order.store_name.isNullOrBlank()) {
                        InfoRow(Icons.Default.Store, "المتجر", order.store_name, Orange)
                    }
                    if (!order.pickup_text.isNullOrBlank()) {
                        InfoRow(Icons.Default.Place, "نقطة الاستلام", order.pickup_text, Blue)
                    }
                    // Name and phone go in one value, split by a newline, so they render as two
                    // lines.
                    InfoRow(Icons.Default.Person, "العميل", "${order.customer_name}\n${order.customer_phone}", driverNavy)
                    InfoRow(Icons.Default.LocationOn, "العنوان", order.customer_address ?: "—", Orange)
                    if (!order.note.isNullOrBlank()) {
                        InfoRow(Icons.Default.Edit, "ملاحظة", order.note, Gray)
                    }

                    Divider(color = Color(0xFFF0F0F0))

                    // الإجمالي + COD
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Column {
                            Text("إجمالي الفاتورة", fontSize = 12.sp, color = driverMuted)
                            // "%.0f" rounds to a whole number, e.g. 149.6 shows as "150".
                            Text("${"%.0f".format(order.total)} ج.م", fontSize = 18.sp, fontWeight = FontWeight.Black, color = driverNavy)
                        }
                        // The collection block only shows for a positive amount. Zero means
                        // nothing is to be collected.
                        if (order.cod_amount > 0) {
                            Column(horizontalAlignment = Alignment.End) {
                                Text("واجب التحصيل 💵", fontSize = 11.sp, color = Green, fontWeight = FontWeight.Bold)
                                Text("${"%.0f".format(order.cod_amount)} ج.م", fontSize = 20.sp, fontWeight = FontWeight.Black, color = Green)
                            }
                        }
                    }

                    // ── أزرار الحالة ──
                    when (status) {
                        "pending" -> OrderActionButton("✅ قبول الطلب", Green, updating) {
                            // updating is set before the launch and cleared only after the server
                            // call returns. The local status and onStatusUpdated follow the call,
                            // never precede it.
                            updating = true
                            scope.launch { updateDriverOrderStatus(order.id, "accepted", null, null, token); status = "accepted"; updating = false; onStatusUpdated() }
                        }
                        "accepted" -> OrderActionButton(if (!order.pickup_text.isNullOrBlank()) "📍 وصلت للاستلام" else "🛵 في الطريق", Orange, updating) {
                            updating = true
                            // Must use the same pickupText test as the button label above, so the
                            // label always matches the status that is sent.
                            val next = if (!order.pickup_text.isNullOrBlank()) "at_store" else "picked_up"
                            scope.launch { updateDriverOrderStatus(order.id, next, null, null, token); status = next; updating = false; onStatusUpdated() }
                        }
                        "at_store" -> OrderActionButton("🛵 في الطريق للعميل", Orange, updating) {
                            updating = true
                            scope.launch { updateDriverOrderStatus(order.id, "picked_up", null, null, token); status = "picked_up"; updating = false; onStatusUpdated() }
                        }
                        "picked_up", "on_the_way" -> OrderActionButton("📦 تم التسليم", Red, updating) {
                            updating = true
                            scope.launch { updateDriverOrderStatus(order.id, "delivered", null, null, token); status = "delivered"; updating = false; onStatusUpdated() }
                        }
                        "delivered" -> OrderActionButton("💵 تم تسليم الكاش", Green, updating) {
                            updating = true
                            scope.launch { updateDriverOrderStatus(order.id, "cash_returned", null, null, token); status = "cash_returned"; updating = false; onStatusUpdated() }
                        }
                        "cash_returned" -> Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFFF0FAF5)).padding(16.dp), contentAlignment = Alignment.Center) {
                            Text("✅ تم توريد الفلوس والعهدة", color = Green, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/** A full-width status button; a spinner takes its label's place while updating. */
@Composable
fun OrderActionButton(text: String, color: Color, updating: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !updating,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) {
        if (updating) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}

@Composable
fun InfoRow(icon: ImageVector, label: String, value: String, color: Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, null, Modifier.size(16.dp).padding(top = 2.dp), tint = color)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(label, fontSize = 11.sp, color = driverMuted)
            Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = driverNavy)
        }
    }
}

/**
 * on_the_way and picked_up share one color. Unknown statuses fall back to gray.
 */
fun statusColor(s: String) = when (s) {
    "pending"      -> Color(0xFFFFC107)
    "accepted"     -> Color(0xFF2196F3)
    "at_store"     -> Color(0xFF9C27B0)
    "on_the_way"   -> Color(0xFFFF6B00)
    "picked_up"    -> Color(0xFFFF6B00)
    "delivered"    -> Color(0xFF4CAF50)
    "cash_returned"-> Color(0xFF00897B)
    "cancelled"    -> Color(0xFFE53935)
    else           -> Color.Gray
}

fun statusEmoji(s: String) = when (s) {
    "pending"      -> "⏳"
    "accepted"     -> "🏍"
    "at_store"     -> "🏪"
    "on_the_way","picked_up" -> "🚀"
    "delivered"    -> "✅"
    "cash_returned"-> "💰"
    "cancelled"    -> "❌"
    else           -> "📋"
}

/**
 * Unknown statuses are shown as their raw string instead of a blank label.
 */
fun statusLabel(s: String) = when (s) {
    "pending"      -> "بانتظار"
    "accepted"     -> "متوجه للمتجر"
    "at_store"     -> "في المتجر"
    "on_the_way","picked_up" -> "متوجه للعميل"
    "delivered"    -> "تم التسليم"
    "cash_returned"-> "تم التوريد"
    "cancelled"    -> "ملغي"
    else           -> s
}

fun orderTypeLabel(t: String?) = when (t) {
    "market"   -> "سوق"
    "store"    -> "طلب متجر"
    "personal" -> "توصيل شخصي"
    // A missing type gets a generic label. Unknown types pass through unchanged.
    null       -> "طلب"
    else       -> t
}
