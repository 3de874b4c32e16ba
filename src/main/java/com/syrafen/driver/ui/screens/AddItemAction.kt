/*
 * Appends the typed name and price as one list item and clears both fields, doing nothing while
 * either is empty.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class AddItemAction(
    private val itemName: MutableState<String>,
    private val itemPrice: MutableState<String>,
    private val items: MutableState<List<Pair<String, Double>>>
) : () -> Unit {
    override fun invoke() {
        if (itemName.value.isNotEmpty() && itemPrice.value.isNotEmpty()) {
            // An unparseable price such as "1.2.3" becomes 0.0.
            items.value =
                (items.value + (itemName.value to (itemPrice.value.toDoubleOrNull() ?: 0.0))).toMutableList()
            itemName.value = ""
            itemPrice.value = ""
        }
    }
}
