/*
 * Draws the driver's chat composer: a text field bound to the shared input state and a round send
 * button. The class holds the screen's mutable states and passes them to onSendClick. That
 * function turns sending on, posts the trimmed text in a coroutine on the given scope, and on
 * success reloads messages, clears the input and scrolls to the last item. The shared sending flag
 * disables the button and swaps the icon for a spinner until the coroutine ends, whether the send
 * succeeded or not.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.syrafen.driver.data.ChatMessage
import com.syrafen.driver.data.fetchChatMessages
import com.syrafen.driver.data.sendChatMessage
import com.syrafen.driver.ui.theme.driverGreen
import com.syrafen.driver.ui.theme.driverNavy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Input row with text field and send button; sending is handled by [onSendClick] */
internal class DriverChatInputBar(
    private val input: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val orderId: String,
    private val driverId: String,
    private val driverName: String,
    private val token: String,
    private val listState: LazyListState,
    private val messages: MutableState<List<ChatMessage>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // onValueChange is remembered, so the same setter lambda is reused across
            // recompositions. It writes straight into input, which the button also reads for its
            // colour and enabled state.
            OutlinedTextField(
                value = input.value, onValueChange = remember { onInputChanged(input) },
                modifier = Modifier.weight(1f), placeholder = { Text("Type a message") },
                shape = RoundedCornerShape(24.dp), maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = driverNavy, unfocusedTextColor = driverNavy, cursorColor = driverGreen,
                    focusedBorderColor = driverGreen, unfocusedBorderColor = Color(0xFFDDDDDD),
                ),
            )
            Spacer(Modifier.width(8.dp))
            // The button is green and clickable only when the text has non-whitespace content.
            // Clicks are also blocked while sending is true, so a second tap during a send cannot
            // start another post.
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape)
                    .background(if (input.value.isNotBlank()) driverGreen else Color(0xFFCCCCCC))
                    .clickable(
                        enabled = input.value.isNotBlank() && !sending.value,
                        onClick = onSendClick(scope, orderId, driverId, driverName, token, listState, sending, input, messages),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the send icon for as long as sending is true.
                if (sending.value) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Icon(Icons.Default.Send, null, Modifier.size(20.dp), tint = Color.White)
            }
        }
    }
}

/**
 * Whatever the field emits, including an empty string, is stored untrimmed.
 */
internal fun onInputChanged(input: MutableState<String>): (String) -> Unit = { input.value = it }

/** Sends the typed text as the driver, then reloads the list, clears the field and shows the last message. */
internal fun onSendClick(
    scope: CoroutineScope,
    orderId: String,
    driverId: String,
    driverName: String,
    token: String,
    listState: LazyListState,
    sending: MutableState<Boolean>,
    input: MutableState<String>,
    messages: MutableState<List<ChatMessage>>,
): () -> Unit = {
    sending.value = true
    scope.launch {
        // The role "driver" is what DriverChatMessageList compares against to draw a bubble as the
        // driver's own. input.value is read when the coroutine runs and is trimmed; text that
        // passed the isNotBlank check is never empty after trimming.
        if (sendChatMessage(orderId, driverId, driverName, "driver", input.value.trim(), token)) {
            // The whole list is replaced with whatever fetchChatMessages returns; nothing is
            // appended locally.
            messages.value = fetchChatMessages(orderId, token)
            input.value = ""
            // The scroll target is size minus one, so 5 messages scroll to index 4. The guard
            // avoids index -1 when the fetch returns an empty list.
            if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.size - 1)
        }
        // This runs after a false result too, so a failed send keeps the typed text and re-enables
        // the button.
        sending.value = false
    }
}
