package com.syrafen.driver

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.syrafen.driver.data.clearPrefs
import com.syrafen.driver.data.phoneToEmail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    init { Backend }

    @get:Rule
    val rule = createEmptyComposeRule()

    private fun fill(phone: String, password: String, confirm: String? = null) {
        rule.onNodeWithText("رقم الهاتف").performTextInput(phone)
        rule.onNodeWithText("كلمة المرور").performTextInput(password)
        // The confirm field is only filled when creating an account.
        if (confirm != null) rule.onNodeWithText("Confirm password").performTextInput(confirm)
    }

    private fun startCreating() {
        // The scenario is left open; the click switches the form to account creation.
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("ليس لديك حساب؟ أنشئ حساباً").performClick()
    }

    @Test
    fun createAccountShowsRegistrationAndSavesSession() {
        val phone = newPhone()
        startCreating()
        fill(phone, "secret1", "secret1")
        rule.onNodeWithText("إنشاء الحساب").performClick()
        rule.waitForText("تسجيل سائق جديد")
        // The saved email is the one phoneToEmail makes from the phone.
        assertEquals(phoneToEmail(phone), pref("driver_email"))
        assertTrue(pref("driver_token").isNotEmpty())
        assertTrue(pref("driver_uid").isNotEmpty())
    }

    @Test
    fun signInShowsHomeWithProfileAndRegistrationWithout() {
        val registered = newDriver(registered = true, name = "Karim Ali")
        ActivityScenario.launch(MainActivity::class.java).use {
            fill(registered.phone, registered.password)
            rule.onNodeWithText("دخول").performClick()
            rule.waitForText("Karim Ali")
        }
        val unregistered = newDriver(registered = false)
        // Clears the session the first sign-in saved; otherwise the second launch would skip the
        // form, as savedSessionSkipsLogin shows.
        clearPrefs(appContext)
        ActivityScenario.launch(MainActivity::class.java).use {
            fill(unregistered.phone, unregistered.password)
            rule.onNodeWithText("دخول").performClick()
            rule.waitForText("تسجيل سائق جديد")
        }
    }

    private fun retype(label: String, text: String) {
        // Clears first, since performTextInput adds to the text already in the field.
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    private fun submitExpecting(button: String, message: String) {
        rule.onNodeWithText(button).performClick()
        rule.waitForText(message)
        // A failed submit must save no token.
        assertEquals("", pref("driver_token"))
    }

    @Test
    fun checksShowTheirMessagesAndServerErrors() {
        val existing = newDriver(registered = true, name = "Existing One")
        startCreating()
        // A bad phone first, then a 3-character password under the 6-character minimum, then a
        // mismatched confirm; each is fixed before the next is tried.
        fill("010-12", "secret1", "secret1")
        submitExpecting("إنشاء الحساب", "رقم الهاتف غير صحيح")
        retype("رقم الهاتف", newPhone())
        retype("كلمة المرور", "abc")
        submitExpecting("إنشاء الحساب", "كلمة المرور يجب أن تكون 6 أحرف على الأقل")
        retype("كلمة المرور", "secret1")
        retype("Confirm password", "secret2")
        submitExpecting("إنشاء الحساب", "كلمتا المرور غير متطابقتين")

        // Switches to sign-in; the fields are retyped instead of relying on what they hold.
        rule.onNodeWithText("لديك حساب؟ سجّل الدخول").performClick()
        retype("رقم الهاتف", existing.phone)
        retype("كلمة المرور", "wrong-password")
        // For a wrong password, the server's own message is shown.
        submitExpecting("دخول", "Invalid login credentials")

        // Creating an account for a phone that has one signs in to it.
        rule.onNodeWithText("ليس لديك حساب؟ أنشئ حساباً").performClick()
        // The phone field still holds the existing phone from the sign-in attempt, so only the
        // passwords are retyped.
        retype("كلمة المرور", existing.password)
        retype("Confirm password", existing.password)
        rule.onNodeWithText("إنشاء الحساب").performClick()
        rule.waitForText("Existing One")
        // The saved session belongs to the existing account.
        assertEquals(existing.uid, pref("driver_uid"))
    }

    @Test
    fun savedSessionSkipsLogin() {
        // A registered driver lands on home showing the name; an unregistered one lands on the
        // registration screen.
        launchSignedIn(newDriver(registered = true, name = "Saved Driver")).use { rule.waitForText("Saved Driver") }
        launchSignedIn(newDriver(registered = false)).use { rule.waitForText("تسجيل سائق جديد") }
    }
}
