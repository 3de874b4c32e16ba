/*
 * Stores price text keeping only digits and dots, so "3.50 EGP" becomes "3.50".
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class ItemPriceInput(
    private val itemPrice: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        itemPrice.value = text.filter { char -> char.isDigit() || char == '.' }
    }
}
