/*
 * Writes every edited phone string straight into the shared phone state.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

private class PhoneChangeHandler(
    private val phone: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
 phone.value = text
    }
}
