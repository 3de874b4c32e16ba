/*
 * Stores edited phone text in shared state, keeping only its first 15 characters.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class PhoneInputHandler(
    private val phoneState: MutableState<String>

) : (String) -> Unit {

    override fun invoke(text: String) {
        phoneState.value = text.take(15)
    }

}
