/*
 * Replaces the list with a copy missing the entry at the captured index; an out-of-range index
 * throws.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class RemoveItemAction(
    private val items: MutableState<List<Pair<String, Double>>>,
    private val idx: Int
) : () -> Unit {
    override fun invoke() {
        items.value = items.value.toMutableList().apply { removeAt(idx) }
    }
}
