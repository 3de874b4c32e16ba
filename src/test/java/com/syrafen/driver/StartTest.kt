/*
 * Starts MainActivity with no saved session and checks that the screen shows the phone field and
 * sign-in button labels.
 */
package com.syrafen.driver

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    init { Backend }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginWithoutSavedSession() {
        rule.onNodeWithText("رقم الهاتف").assertExists()
        rule.onNodeWithText("دخول").assertExists()
    }
}
