/*
 * Renders the unread count as badge text; because invoke reads unreadCount.value, Compose redraws
 * this text whenever the count changes.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BadgeCountText(
    private val unreadCount: MutableState<Int>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(text = unreadCount.value.toString())
    }
}
