/*
 * Builds the top app bar actions: a BadgedBox whose badge slot is BadgedBoxContent and whose
 * content is ChatButtonContent, so the badge reads unreadCount and the button writes showChat.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BadgedBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TopAppBarActionsContent(
    private val unreadCount: MutableState<Int>,
    private val showChat: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // BadgedBoxContent is passed positionally as the badge; the modifier adds 8 dp of space
        // after the button.
        BadgedBox(
            BadgedBoxContent(unreadCount),
            modifier = Modifier.padding(end = 8.dp),
            content = ChatButtonContent(showChat),
        )
    }
}
