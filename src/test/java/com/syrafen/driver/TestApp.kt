package com.syrafen.driver

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syrafen.driver.data.phoneToEmail
import com.syrafen.driver.data.readPref
import com.syrafen.driver.data.savePref
import org.robolectric.Shadows.shadowOf

/** A driver account on the backend stand-in. */
class TestDriver(val phone: String, val password: String, val token: String, val uid: String)

private var phones = 0

fun newPhone(): String = "010" + (System.nanoTime() % 100_000_000 + phones++).toString().padStart(8, '0')

/** Signs a driver up; with a profile when registered. */
fun newDriver(registered: Boolean, online: Boolean = false, name: String = "Sami Driver"): TestDriver {
    val phone = newPhone()
    val (token, uid) = Backend.signUp(phoneToEmail(phone), "secret1")
    if (registered) {
        Backend.insert(
            "drivers",
            mapOf("id" to uid, "uid" to uid, "name" to name, "phone" to phone, "id_card_number" to "123", "vehicle_plate" to "ABC", "is_online" to online)
        )
    }
    return TestDriver(phone, "secret1", token, uid)
}

val appContext get() = ApplicationProvider.getApplicationContext<android.app.Application>()

fun pref(key: String) = readPref(appContext, key)

/** Starts the app with the driver's session saved, as after an earlier sign-in. */
fun launchSignedIn(driver: TestDriver): ActivityScenario<MainActivity> {
    savePref(appContext, "driver_token", driver.token)
    savePref(appContext, "driver_uid", driver.uid)
    savePref(appContext, "driver_email", phoneToEmail(driver.phone))
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Inserts an order as the customer app would; the answer is its id. */
fun newOrder(vararg fields: Pair<String, Any?>): String = Backend.insert(
    "delivery_orders",
    mapOf("customer_name" to "Mona", "customer_phone" to "01000000001", "customer_address" to "12 Nile St", "total" to 150.0, "status" to "pending", "store_name" to "Fresh Market") + fields
)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForNoText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Waits for a condition on the backend, which the app reaches from other threads. */
fun ComposeTestRule.waitForServer(condition: () -> Boolean) = waitUntil(10_000) { condition() }

/** What the activity's window shows; needs @GraphicsMode(NATIVE). */
fun screenshot(activity: Activity): Bitmap {
    shadowOf(Looper.getMainLooper()).idle()
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    return bitmap
}
