/*
 * Draws an icon button that inverts a shared Boolean on each tap, and recomposes whenever that
 * state changes.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syrafen.driver.ui.theme.driverMuted

internal class PasswordVisibilityToggle(
    private val showPassState: MutableState<Boolean>

) {

    @Composable
    operator fun invoke() {
        IconButton(onClick = { showPassState.value = !showPassState.value }) {
            // While the state is true the crossed-out eye shows, and while it is false the open
            // eye shows.
            Icon(
                if (showPassState.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                null,
                tint = driverMuted
            )
        }
    }

}
