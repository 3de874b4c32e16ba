/*
 * Click handler that opens chat by setting the shared showChat flag to true; it never sets the
 * flag back.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowChatAction(
    private val showChat: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showChat.value = true
    }
}
