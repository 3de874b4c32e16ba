/*
 * Wraps a back callback as a composable lambda that draws an icon button using the shared back
 * icon from OrderDetailScreenSingletons.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButtonContent(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
            content = OrderDetailScreenSingletons.backIcon,
        )
    }
}
