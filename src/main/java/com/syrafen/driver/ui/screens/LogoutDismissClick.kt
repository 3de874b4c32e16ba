/*
 * Dismiss action for the logout dialog: only sets showLogoutDialog to false, without logging out.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

internal class LogoutDismissClick(
    private val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
    }
}
