package com.syrafen.driver

import android.app.Application
import androidx.compose.ui.test.isToggleable
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.data.isoNow
import com.syrafen.driver.ui.screens.ActiveOrderCard
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    init { Backend }

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Reads one delivery_orders row as a map; through Backend.rows, numbers come back as Double
     * and booleans as Boolean.
     */
    private fun order(id: String) = Backend.row("delivery_orders", id)

    /** Lets the home screen's 5-second reload run. */
    private fun nextReload() = rule.mainClock.advanceTimeBy(5_000)

    @Test
    fun onlineSwitchWritesTheServerAndPicksTheMessage() {
        // Cancels every pending order on the server, including those made by other tests, so the
        // online home screen has none to list and shows its empty message.
        Backend.patch("delivery_orders?status=eq.pending", mapOf("status" to "cancelled"))
        // Starting offline means the first click turns the switch on and the second turns it off.
        val driver = newDriver(registered = true, online = false)
        launchSignedIn(driver).use {
            rule.waitForText("وضع عدم الاتصال")
            rule.onNode(isToggleable()).performClick()
            rule.waitForText("لا توجد طلبات الآن")
            // The driver's server row must follow the switch: is_online true after the first click
            // and false after the second.
            rule.waitForServer { Backend.row("drivers", driver.uid)["is_online"] == true }
            rule.onNode(isToggleable()).performClick()
            rule.waitForText("وضع عدم الاتصال")
            rule.waitForServer { Backend.row("drivers", driver.uid)["is_online"] == false }
            // On and off at once, with the "on" write held up: the "off" write still lands last.
            slowOnlineWrites {
                rule.onNode(isToggleable()).performClick()
                rule.onNode(isToggleable()).performClick()
            }
            // Read once, without waiting: slowOnlineWrites only returns after both writes have
            // been answered, so this value is final.
            assertEquals(false, Backend.row("drivers", driver.uid)["is_online"])
        }
    }

    /** Runs clicks with the app behind a relay that holds each "online" write for a second, then waits for two writes. */
    private fun slowOnlineWrites(clicks: () -> Unit) {
        // Counts the forwarded is_online writes; it is only incremented after the reply has gone
        // back to the app.
        val writes = AtomicInteger()
        val relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A thread pool lets the second request go through while the first one sleeps; with the
        // default executor, requests would be handled one at a time and the off write would queue
        // behind the held on write.
        relay.executor = Executors.newCachedThreadPool()
        relay.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            if (String(body).contains("\"is_online\":true")) Thread.sleep(1_000)
            val request = Request.Builder().url(Backend.url + exchange.requestURI)
                .method(exchange.requestMethod, if (exchange.requestMethod == "GET") null else body.toRequestBody("application/json".toMediaType()))
            exchange.requestHeaders.getFirst("Authorization")?.let { request.header("Authorization", it) }
            val (code, answer) = OkHttpClient().newCall(request.build()).execute().use { it.code to it.body!!.bytes() }
            // A length of -1 tells HttpServer that there is no response body; otherwise the exact
            // length is sent.
            exchange.sendResponseHeaders(code, if (answer.isEmpty()) -1 else answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
            if (String(body).contains("is_online")) writes.incrementAndGet()
        }
        relay.start()
        System.setProperty("sonic.backend.url", "http://127.0.0.1:${relay.address.port}")
        try {
            clicks()
            // Waits until both the on and the off write have been answered.
            rule.waitForServer { writes.get() == 2 }
        } finally {
            System.setProperty("sonic.backend.url", Backend.url)
            relay.stop(0)
        }
    }

    @Test
    fun acceptedPendingOrderBecomesTheDriversActiveOrder() {
        val driver = newDriver(registered = true, online = true)
        val id = newOrder("store_name" to "Accept Mart")
        launchSignedIn(driver).use {
            rule.waitForText("🏪 Accept Mart")
            rule.onNodeWithText("✅ قبول الطلب").performClick()
            // Accepting must set both the status and the driver on the same row.
            rule.waitForServer { order(id)["status"] == "accepted" }
            assertEquals(driver.uid, order(id)["driver_id"])
            // The active list only picks up the accepted order after the reload.
            nextReload()
            rule.waitForText("📋 طلباتك النشطة (1)")
            rule.onNodeWithText("🏪 وصلت للمتجر").assertExists()
        }
    }

    @Test
    fun nextStepButtonsMoveTheOrderOnTheServer() {
        val driver = newDriver(registered = true, online = true)
        val id = newOrder("status" to "accepted", "driver_id" to driver.uid, "store_name" to "Steps Mart")
        launchSignedIn(driver).use {
            // Each pair is a button and the status its click must leave on the server; the order
            // walks from accepted to at_store, picked_up, delivered and cash_returned.
            for ((button, status) in listOf("🏪 وصلت للمتجر" to "at_store", "🛵 تم الاستلام" to "picked_up", "📦 تم التسليم" to "delivered", "💵 تم توريد الكاش" to "cash_returned")) {
                rule.waitForText(button)
                rule.onNodeWithText(button).performClick()
                rule.waitForServer { order(id)["status"] == status }
                // The card only shows the next button once the reload brings in the new status.
                nextReload()
            }
            // Returning the cash also sets cash_collected, and a cash_returned order drops out of
            // the active list.
            assertEquals(true, order(id)["cash_collected"])
            rule.waitForNoText("🏪 Steps Mart")
        }
    }

    @Test
    fun cardOffersTheOneNextStepOfItsStatus() {
        val statuses = listOf("accepted", "at_store", "picked_up", "on_the_way", "delivered", "cash_returned")
        // The cards are set straight into the activity's window, one for each status, with
        // placeholder texts and no-op callbacks, so no backend call is involved.
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            it.setContent { Column { for (status in statuses) ActiveOrderCard(DriverOrder(status = status), "t", "d", {}, {}) } }
        }
        val buttons = listOf("🏪 وصلت للمتجر", "🛵 تم الاستلام", "📦 تم التسليم", "💵 تم توريد الكاش")
        // Counts each button over all six cards together.
        val counts = buttons.map { rule.onAllNodesWithText(it).fetchSemanticsNodes().size }
        // picked_up and on_the_way share the delivered step; cash_returned has none.
        assertEquals(listOf(1, 1, 2, 1), counts)
    }

    @Test
    fun figuresShowTodaysTripsEarningsAndActiveCount() {
        val driver = newDriver(registered = true, online = true)
        newOrder("status" to "delivered", "driver_id" to driver.uid, "total" to 40.0)
        newOrder("status" to "cash_returned", "driver_id" to driver.uid, "total" to 100.0)
        newOrder("status" to "cash_returned", "driver_id" to driver.uid, "total" to 60.0)
        // This order's created_at is outside today, so it must count for neither trips nor
        // earnings; if it were counted, the earnings would read 1199 instead of 200, which is 40 +
        // 100 + 60.
        newOrder("status" to "cash_returned", "driver_id" to driver.uid, "total" to 999.0, "created_at" to "2020-01-01T10:00:00Z")
        newOrder("status" to "accepted", "driver_id" to driver.uid)
        launchSignedIn(driver).use {
            // Three trips today, the old one left out; delivered and accepted are both active.
            rule.waitForText("200")
            rule.onNodeWithText("3").assertExists()
            rule.onNodeWithText("2").assertExists()
        }
    }

    @Test
    fun tappingAnActiveOrderOpensIt() {
        val driver = newDriver(registered = true)
        newOrder("status" to "accepted", "driver_id" to driver.uid, "store_name" to "Tap Mart")
        launchSignedIn(driver).use {
            rule.waitForText("🏪 Tap Mart")
            rule.onNodeWithText("🏪 Tap Mart").performClick()
            rule.waitForText("تفاصيل الطلب")
        }
    }

    @Test
    fun liveTrackingRunsWhileAnOrderIsUnderWay() {
        // The application's shadow records the services that the app starts and stops.
        val app = shadowOf(appContext as Application)
        val driver = newDriver(registered = true)
        val id = newOrder("status" to "picked_up", "driver_id" to driver.uid, "store_name" to "Track Mart")
        launchSignedIn(driver).use {
            rule.waitForText("🏪 Track Mart")
            // A picked_up order on home starts DriverLocationService and stores its id under
            // active_order_id.
            assertEquals(DriverLocationService::class.java.name, app.nextStartedService.component!!.className)
            assertEquals(id, pref("active_order_id"))
            // Delivering the order on the server ends the trip; after the next reload, the app
            // must stop the service.
            Backend.patch("delivery_orders?id=eq.$id", mapOf("status" to "delivered", "delivered_at" to isoNow()))
            nextReload()
            // nextStoppedService stays null until a stop is recorded, hence the safe calls.
            rule.waitUntil(10_000) { app.nextStoppedService?.component?.className == DriverLocationService::class.java.name }
        }
    }

    @Test
    fun logoutAsksFirst() {
        val driver = newDriver(registered = true, name = "Leaving Driver")
        launchSignedIn(driver).use {
            rule.waitForText("Leaving Driver")
            // The first click only opens the confirmation, and cancel closes it with the driver
            // still signed in.
            rule.onNodeWithContentDescription("تسجيل الخروج").performClick()
            rule.onNodeWithText("إلغاء").performClick()
            rule.waitForNoText("هل تريد تسجيل الخروج؟")
            rule.onNodeWithText("Leaving Driver").assertExists()
            rule.onNodeWithContentDescription("تسجيل الخروج").performClick()
            rule.onNodeWithText("خروج").performClick()
            // Confirming logs out: the phone field of the login screen returns and the saved token
            // is empty.
            rule.waitForText("رقم الهاتف")
            assertTrue(pref("driver_token").isEmpty())
        }
    }
}
