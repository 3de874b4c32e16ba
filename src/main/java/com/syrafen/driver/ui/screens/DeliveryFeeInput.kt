/*
 * Stores fee text with every character but digits and dots removed, so "12,5 EGP" becomes "125".
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class DeliveryFeeInput(
    private val deliveryFee: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        deliveryFee.value = text.filter { char -> char.isDigit() || char == '.' }
    }
}
