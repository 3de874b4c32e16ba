/*
 * Writes each new password text unchanged into the shared state, as a text-change callback.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordInputHandler(
    private val passwordState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(text: String) {
        passwordState.value = text
    }

}
