/*
 * Tests the order detail screen and its chat in Robolectric with native graphics, so the osmdroid
 * map and screen pixels can be read. Tests open orders as a driver would from home, or set
 * OrderDetailScreen straight into MainActivity, then compare the UI with rows fetched through
 * Backend. Unlabelled icon buttons are found by position through iconButtons and clicked by
 * semantics id. Chat polling is stepped with the Compose main clock, and read state is checked
 * both on the server and, for the driver's tick, by counting green pixels.
 */
package com.syrafen.driver

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.syrafen.driver.data.DriverOrder
import com.syrafen.driver.ui.screens.OrderDetailScreen
import com.syrafen.driver.ui.screens.formatChatTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.TimeZone

/**
 * Native graphics mode makes drawing real, so pixel counts see what was drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrderDetailTest {
    init { Backend }

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Searches the view tree depth first for the first MapView, or returns null if there is none.
     */
    private fun View.mapView(): MapView? =
        this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }

    private fun marker(scenario: ActivityScenario<MainActivity>): Marker {
        lateinit var marker: Marker
        // The map must carry exactly one overlay, the order's marker; single() fails on zero or
        // several.
        scenario.onActivity { marker = it.window.decorView.mapView()!!.overlays.single() as Marker }
        return marker
    }

    /** The icon buttons, which have no text: those of the top bar from the left, then the rest. */
    private fun iconButtons(): List<SemanticsNode> = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.config.getOrNull(SemanticsProperties.Text) == null }
        .sortedWith(compareBy({ it.boundsInRoot.top > 100 }, { it.boundsInRoot.left }))

    /**
     * Matches by semantics id, since a fetched SemanticsNode cannot be clicked by itself.
     */
    private fun click(node: SemanticsNode) = rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick()

    /**
     * The sort puts top-bar buttons first (false sorts before true for top > 100), so the first
     * one is the leftmost top-bar button.
     */
    private fun back() = click(iconButtons().first())

    /**
     * The second top-bar button from the left opens the chat.
     */
    private fun openChat() = click(iconButtons()[1])

    /** Opens the order from the home screen, as the driver would. */
    private fun openFromHome(store: String) {
        rule.waitForText("🏪 $store")
        rule.onNodeWithText("🏪 $store").performClick()
        rule.waitForText("تفاصيل الطلب")
    }

    /**
     * All messages of the order, oldest first.
     */
    private fun messages(orderId: String) = Backend.rows("chat_messages?order_id=eq.$orderId&order=created_at.asc")

    @Test
    fun showsTheOrderItsMapAndAnEmptyChat() {
        val driver = newDriver(registered = true)
        newOrder(
            "status" to "accepted", "driver_id" to driver.uid, "store_name" to "Show Mart", "pickup_text" to "Gate 3",
            "note" to "Ring twice", "cod_amount" to 80.0, "lat" to 30.05, "lng" to 31.24
        )
        newOrder("status" to "accepted", "driver_id" to driver.uid, "store_name" to "Nowhere Mart")
        launchSignedIn(driver).use { scenario ->
            openFromHome("Show Mart")
            // Every listed text must be on screen at once, with no scrolling.
            for (text in listOf("متوجه للمتجر", "Show Mart", "Gate 3", "Mona\n01000000001", "12 Nile St", "Ring twice", "150 ج.م", "80 ج.م")) {
                rule.onNodeWithText(text).assertExists()
            }
            // The marker sits on the order's lat and lng, within 1e-9 degrees.
            assertEquals(30.05, marker(scenario).position.latitude, 1e-9)
            assertEquals(31.24, marker(scenario).position.longitude, 1e-9)
            back()
            // The second order has no lat or lng.
            openFromHome("Nowhere Mart")
            // No coordinates: the code's fallback point.
            assertEquals(31.5, marker(scenario).position.latitude, 1e-9)
            assertEquals(31.18, marker(scenario).position.longitude, 1e-9)
            openChat()
            rule.waitForText("لا توجد رسائل بعد")
            // Back from the chat returns to the detail screen, not home.
            back()
            rule.waitForText("تفاصيل الطلب")
        }
    }

    @Test
    fun statusButtonsWalkTheOrderWithAndWithoutAPickupPoint() {
        val driver = newDriver(registered = true)
        // Each walk pairs the order's extra fields with its button steps; with a pickup point
        // there is an at_store step, and without one the second button goes straight to picked_up.
        val walks = listOf(
            listOf("pickup_text" to "Gate 3") to listOf("✅ قبول الطلب" to "accepted", "📍 وصلت للاستلام" to "at_store", "🛵 في الطريق للعميل" to "picked_up", "📦 تم التسليم" to "delivered", "💵 تم تسليم الكاش" to "cash_returned"),
            listOf<Pair<String, Any?>>() to listOf("✅ قبول الطلب" to "accepted", "🛵 في الطريق" to "picked_up", "📦 تم التسليم" to "delivered", "💵 تم تسليم الكاش" to "cash_returned"),
        )
        for ((fields, steps) in walks) {
            val id = newOrder(*fields.toTypedArray())
            // The screen gets a local pending copy; pickup_text comes from the first field pair,
            // or is null for the walk without one.
            val order = DriverOrder(id = id, status = "pending", pickup_text = fields.firstOrNull()?.second as String?)
            // The detail screen is set directly with the driver's token, so each click writes to
            // the server row.
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { it.setContent { OrderDetailScreen(order, driver.token, it, {}, {}) } }
                for ((button, status) in steps) {
                    rule.waitForText(button)
                    rule.onNodeWithText(button).performClick()
                    // Each click must reach the server before the next button is looked for.
                    rule.waitForServer { Backend.row("delivery_orders", id)["status"] == status }
                }
                rule.waitForText("✅ تم توريد الفلوس والعهدة")
            }
        }
    }

    @Test
    fun chatSendsReceivesMarksReadAndCountsUnread() {
        val driver = newDriver(registered = true)
        val id = newOrder("status" to "accepted", "driver_id" to driver.uid, "store_name" to "Chat Mart")
        for (text in listOf("Where are you?", "Call me please")) {
            // Two unread customer messages, so the detail screen shows an unread count of 2.
            Backend.insert("chat_messages", mapOf("order_id" to id, "sender_role" to "customer", "sender_id" to "c1", "sender_name" to "Mona", "message" to text, "is_read" to false))
        }
        launchSignedIn(driver).use { scenario ->
            openFromHome("Chat Mart")
            rule.waitForText("2")
            openChat()
            rule.waitForText("Where are you?")
            assertEquals(2, rule.onAllNodesWithText("👤 Mona").fetchSemanticsNodes().size)
            // The first message's time, formatted as the screen does; several nodes may show it,
            // so only the first is checked.
            rule.onAllNodesWithText(formatChatTime(messages(id)[0]["created_at"] as String))[0].assertExists()
            // Opening the chat marks the customer messages read on the server.
            rule.waitForServer { messages(id).all { it["is_read"] == true } }

            rule.onNodeWithText("Type a message").performTextInput("On my way")
            // The send button is the last icon button: below the top bar and furthest right.
            click(iconButtons().last())
            rule.waitForServer { messages(id).any { it["message"] == "On my way" && it["sender_role"] == "driver" && it["sender_id"] == driver.uid } }
            rule.waitForText("On my way")

            var before = 0
            // Green pixel count while the driver's message is still unread.
            scenario.onActivity { before = greenPixels(it) }
            // Marks the driver's message read on the server; 3 s of clock lets a chat poll fetch
            // it.
            Backend.patch("chat_messages?order_id=eq.$id&sender_role=eq.driver", mapOf("is_read" to true))
            rule.mainClock.advanceTimeBy(3_000)
            // The single grey tick under the driver's message turns into a green double tick.
            rule.waitUntil(10_000) { var more = false; scenario.onActivity { more = greenPixels(it) > before }; more }
        }
    }

    @Test
    fun chatPollLeavesTheDriverReadingOlderMessages() {
        val driver = newDriver(registered = true)
        val id = newOrder("status" to "accepted", "driver_id" to driver.uid, "store_name" to "Scroll Mart")
        // 25 read messages with created_at minutes 01 to 25, so their order is fixed.
        for (i in 1..25) {
            Backend.insert("chat_messages", mapOf("order_id" to id, "sender_role" to "customer", "sender_id" to "c1", "sender_name" to "Mona", "message" to "Message $i", "is_read" to true, "created_at" to "2026-01-05T10:%02d:00Z".format(i)))
        }
        launchSignedIn(driver).use {
            openFromHome("Scroll Mart")
            openChat()
            rule.waitForText("Message 25")
            // Scrolls to the oldest message, away from the bottom.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            // A poll that brings nothing new: its read marks show when it has run.
            Backend.patch("chat_messages?order_id=eq.$id", mapOf("is_read" to false))
            rule.mainClock.advanceTimeBy(3_000)
            // The poll marks them read again, which shows that it has run.
            rule.waitForServer { messages(id).all { it["is_read"] == true } }
            // Gives the poll's result real time to arrive before the clock moves the UI on.
            Thread.sleep(300)
            rule.mainClock.advanceTimeBy(1_000)
            // The poll must not have scrolled the list back to the newest message.
            rule.onNodeWithText("Message 1").assertIsDisplayed()
        }
    }

    private fun greenPixels(activity: android.app.Activity): Int {
        val shot = screenshot(activity)
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        // Counts strongly green pixels: green above 150, red below 90, blue below 140.
        return pixels.count { Color.green(it) > 150 && Color.red(it) < 90 && Color.blue(it) < 140 }
    }

    @Test
    fun chatTimeIsReadAsUtcAndShownInTheDevicesZone() {
        val zone = TimeZone.getDefault()
        try {
            // A fixed +2 h zone, so the expected text does not depend on the machine.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
            val shown = formatChatTime("2026-01-05T13:45:10Z")
            // Expected text: the same instant formatted with the same pattern and the Arabic
            // locale.
            val local = java.text.SimpleDateFormat("hh:mm a", java.util.Locale("ar")).format(java.util.Date(1767620710000))
            assertEquals(local, shown)
            // Fractions and any zone suffix are dropped: the first 19 characters are read as UTC.
            assertEquals(shown, formatChatTime("2026-01-05T13:45:10.123456+05:00"))
            // Text that cannot be parsed gives an empty string.
            assertEquals("", formatChatTime("not a time"))
        } finally {
            // Restores the default zone so later tests are unaffected.
            TimeZone.setDefault(zone)
        }
    }
}
