/*
 * Writes every edited name string straight into the shared name state.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

private class NameChangeHandler(
    private val name: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
 name.value = text
    }
}
