/*
 * Opens the logout dialog by setting the shared showLogoutDialog state to true.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class LogoutOpenClick(
    private val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = true
    }
}
