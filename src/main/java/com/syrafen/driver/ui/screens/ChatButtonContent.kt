/*
 * Draws the chat icon button that sits inside the BadgedBox; tapping it sets the shared showChat
 * state to true through ShowChatAction.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChatButtonContent(
    private val showChat: MutableState<Boolean>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // remember keeps one ShowChatAction across recompositions, so onClick receives the same
        // instance each time.
        IconButton(
            onClick = remember { ShowChatAction(showChat) },
            content = OrderDetailScreenSingletons.chatIcon,
        )
    }
}
