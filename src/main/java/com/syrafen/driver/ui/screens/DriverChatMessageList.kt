/*
 * Turns the shared messages state into LazyColumn items. Messages whose sender_role is "driver"
 * are marked as the driver's own and drawn in driverGreen.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.syrafen.driver.data.ChatMessage
import com.syrafen.driver.ui.theme.driverGreen

/** LazyColumn items: one ChatBubble per message, keyed by message id */
internal class DriverChatMessageList(
    private val messages: MutableState<List<ChatMessage>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reading the state once gives the key and item lambdas the same list snapshot.
        val msgs = messages.value
        lazyColumn.items(
            count = msgs.size,
            key = { idx -> msgs[idx].id },
        ) { idx ->
            val msg = msgs[idx]
            ChatBubble(msg = msg, isMe = msg.sender_role == "driver", myColor = driverGreen)
        }
    }
}
