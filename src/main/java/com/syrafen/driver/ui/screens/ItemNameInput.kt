/*
 * Writes each edited item name into the shared state unchanged, with no filtering.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class ItemNameInput(
    private val itemName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        itemName.value = text
    }
}
