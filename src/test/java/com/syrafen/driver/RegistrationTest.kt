/*
 * Tests the profile form shown to a signed-in driver who has no drivers row, finding Compose nodes
 * by their visible labels. Each test launches through launchSignedIn, answers the picker in
 * pickPhoto, then uses type and submit; Backend is checked afterwards for the stored row or its
 * absence.
 */
package com.syrafen.driver

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegistrationTest {
    /**
     * Naming Backend runs its object initializer before any test starts the activity.
     */
    init { Backend }

    /**
     * Starts no activity, so launchSignedIn can save the session first.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Taps the photo circle and answers the system picker with an image of this run's. */
    private fun pickPhoto(scenario: ActivityScenario<MainActivity>) {
        rule.onNodeWithText("اضغط لإضافة\nصورة").performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // The app must have opened a content picker for any image, or these checks fail.
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            assertEquals("image/*", started.intent.type)
            // A 400×400 solid-blue PNG gives the app real image bytes to decode.
            val photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            val bytes = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val uri = Uri.parse("content://com.syrafen.test/photo.png")
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            // Delivers RESULT_OK with the URI, which the shadow resolver serves, to the app's
            // picker callback.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Waits up to ten seconds for a node described as profile, and throws on timeout.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("profile").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Scrolls first because a field may lie outside the form's visible part.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun submit() = rule.onNodeWithText("إرسال طلب الانضمام").performScrollTo().performClick()

    @Test
    fun fullRegistrationSendsTheProfileAndShowsHome() {
        val driver = newDriver(registered = false)
        launchSignedIn(driver).use { scenario ->
            pickPhoto(scenario)
            type("الاسم الكامل *", "Omar Hassan")
            type("رقم الموبايل *", "01011112222")
            type("رقم بطاقة الهوية *", "29801011234567")
            type("رقم لوحة المركبة *", "ABC 123")
            submit()
            rule.waitForText("Omar Hassan")
        }
        val row = Backend.row("drivers", driver.uid)
        assertEquals("Omar Hassan", row["name"])
        assertEquals("01011112222", row["phone"])
        // The email comes from the session prefs that launchSignedIn saved, not from any field.
        assertEquals(pref("driver_email"), row["email"])
        assertEquals("29801011234567", row["id_card_number"])
        assertEquals("ABC 123", row["vehicle_plate"])
        // Checks only that encoded image text was stored, not its exact content.
        assertTrue((row["photo_base64"] as String).length > 100)
    }

    @Test
    fun missingPhotoOrFieldShowsItsMessageAndSendsNothing() {
        val driver = newDriver(registered = false)
        launchSignedIn(driver).use { scenario ->
            submit()
            rule.waitForText("⚠️ يجب إضافة صورة شخصية")
            pickPhoto(scenario)
            val fields = listOf(
                "الاسم الكامل *" to "⚠️ ادخل الاسم الكامل",
                "رقم الموبايل *" to "⚠️ ادخل رقم الموبايل",
                "رقم بطاقة الهوية *" to "⚠️ ادخل رقم بطاقة الهوية",
                "رقم لوحة المركبة *" to "⚠️ ادخل رقم لوحة المركبة",
            )
            // Each pass submits with this field still empty, expects its message, then fills it so
            // the next submit reaches the following field.
            for ((label, message) in fields) {
                submit()
                rule.waitForText(message)
                type(label, "x")
            }
        }
        // No drivers row with this id may exist after submits that only showed messages.
        assertTrue(Backend.rows("drivers?id=eq.${driver.uid}").isEmpty())
    }
}
