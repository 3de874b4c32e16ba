/*
 * Confirm action for the logout dialog: sets showLogoutDialog to false first, then calls onLogout.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class LogoutConfirmClick(
    private val onLogout: () -> Unit,
    private val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
        onLogout()
    }
}
