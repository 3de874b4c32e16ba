/*
 * Renders the chat for one order, keeping a shared message list fresh by polling and showing
 * either an empty-state placeholder or a lazy list with an input bar at the bottom.
 * DriverChatScreen creates the message list, draft text, sending flag and scroll state, then hands
 * the same holders to the input bar and the list builder, so writes from either side show up
 * everywhere. ChatBubble draws one message, and formatChatTime turns its UTC timestamp into a
 * local 12-hour time.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrafen.driver.data.ChatMessage
import com.syrafen.driver.data.fetchChatMessages
import com.syrafen.driver.data.markMessagesRead
import com.syrafen.driver.ui.theme.driverMuted
import com.syrafen.driver.ui.theme.driverNavy
import kotlinx.coroutines.delay

// ══════════════════════════════════════════════════════════════════════════════
// شاشة المحادثة — دردشة من تطبيق الدايفر
// ══════════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverChatScreen(
    orderId: String,
    driverId: String,
    driverName: String,
    token: String,
    chatWithRole: String,
    chatWithName: String,
    onBack: () -> Unit
) {
    // Remembered across recompositions and passed to the input bar, which runs outside the polling
    // LaunchedEffect.
    val scope = rememberCoroutineScope()
    // Each poll replaces the whole list rather than appending, so the screen mirrors what the last
    // fetch returned.
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val messageText = remember { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    // Shared by the LazyColumn, the polling loop's auto-scroll and the input bar, so any of them
    // can move the same list.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    // جلب الرسائل كل 3 ثوانٍ
    LaunchedEffect(orderId) {
        // جلب أولي
        messages.value = fetchChatMessages(orderId, token)
        // Messages are marked read under the "driver" role after the first fetch and again after
        // every poll.
        markMessagesRead(orderId, "driver", token)

        // Starting at 0 makes the first pass scroll whenever the initial fetch returned anything:
        // with 5 messages, 5 > 0 scrolls to index 4.
        var shownCount = 0
        // The loop ends only when the effect is cancelled, which happens when orderId changes or
        // the screen leaves composition; cancellation takes effect at the suspending calls.
        while (true) {
            // scroll لآخر رسالة
            if (messages.value.size > shownCount) {
                // Only a fetch that brought more messages than were shown jumps to the last one,
                // so a driver reading older messages stays where they are.
                listState.animateScrollToItem(messages.value.size - 1)
            }
            // Recorded after the check, so going from 5 to 7 messages jumps to index 6. A poll
            // returning the same 5 or fewer does not scroll, and a smaller count lowers the
            // baseline.
            shownCount = messages.value.size
            // The 3000 ms wait starts after each round finishes, so fetch and mark-read time add
            // to the interval.
            delay(3000)
            messages.value = fetchChatMessages(orderId, token)
            markMessagesRead(orderId, "driver", token)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ChatAppBarTitle(chatWithRole, chatWithName) },
                navigationIcon = { BackButtonContent(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = driverNavy)
            )
        },
        bottomBar = {
            Surface(color = Color.White, shadowElevation = 8.dp) {
                // The helper returns a composable lambda that is invoked immediately with the
                // screen's own state holders.
                DriverChatInputBar(messageText, isSending, scope, orderId, driverId, driverName, token, listState, messages)()
            }
        },
        containerColor = Color(0xFFF0F4F8)
    ) { padding ->
        if (messages.value.isEmpty()) {
            // The list starts empty, so this placeholder also shows until the first fetch returns.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("💬", fontSize = 52.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("لا توجد رسائل بعد", color = driverMuted, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("ابدأ المحادثة مع $chatWithName", color = Color(0xFFBBBBBB), fontSize = 12.sp)
                }
            }
        } else {
            LazyColumn(
                modifier       = Modifier.fillMaxSize().padding(padding),
                state          = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The builder returns a function that is applied to this LazyListScope, so the
                // items it emits belong to this LazyColumn.
                DriverChatMessageList(messages)(this)
            }
        }
    }
}

/** The peer's name over their role. */
@Composable
fun ChatAppBarTitle(role: String, name: String) {
    Column {
        Text(name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        // Only "customer" gets an Arabic label; any other role is shown as its raw string.
        Text(if (role == "customer") "العميل" else role, color = Color.White.copy(0.7f), fontSize = 11.sp)
    }
}

/**
 * Own messages sit at the end in myColor with white text and a 4dp corner at bottom-end, while
 * other messages sit at the start in white with that corner at bottom-start. Read ticks appear
 * only under own messages, and the sender line appears only above other messages.
 */
@Composable
fun ChatBubble(msg: ChatMessage, isMe: Boolean, myColor: Color) {
    val bgColor       = if (isMe) myColor else Color.White
    val textColor     = if (isMe) Color.White else Color(0xFF1A1A2E)
    val timeColor     = if (isMe) Color.White.copy(0.7f) else Color(0xFF999999)
    val bubbleAlign   = if (isMe) Alignment.End else Alignment.Start
    val bubbleShape   = if (isMe)
        RoundedCornerShape(topStart=18.dp, topEnd=18.dp, bottomStart=18.dp, bottomEnd=4.dp)
    else
        RoundedCornerShape(topStart=18.dp, topEnd=18.dp, bottomStart=4.dp, bottomEnd=18.dp)

    // Known roles get a fixed prefix, and any other role gets none.
    val senderLabel = when (msg.sender_role) {
        "admin"    -> "\uD83D\uDC51 "; "driver"   -> "\uD83C\uDFCD\uFE0F "
        "customer" -> "\uD83D\uDC64 "; else -> ""
    }

    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = bubbleAlign) {
        if (!isMe) {
            // An empty sender_name falls back to the role, so a nameless admin shows the admin
            // prefix followed by "admin".
            Text(text = senderLabel + (msg.sender_name.ifEmpty { msg.sender_role }),
                modifier = Modifier.padding(start = 6.dp, bottom = 2.dp),
                color = Color(0xFF888888), fontSize = 10.sp)
        }
        // The 280dp cap makes long messages wrap instead of spanning the screen.
        Box(
            modifier = Modifier.widthIn(max = 280.dp).clip(bubbleShape)
                .background(bgColor).padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            Column {
                Text(msg.message, color = textColor, fontSize = 14.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(3.dp))
                Text(formatChatTime(msg.created_at),
                    color = timeColor, fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.End), textAlign = TextAlign.End)
            }
        }
        if (isMe) {
            Row(modifier = Modifier.padding(top = 2.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // A double tick tinted with myColor means is_read is true; otherwise a single grey
                // tick is shown.
                Icon(
                    imageVector = if (msg.is_read) Icons.Filled.DoneAll else Icons.Filled.Done,
                    contentDescription = null, modifier = Modifier.size(13.dp),
                    tint = if (msg.is_read) myColor else Color(0xFF999999))
            }
        }
    }
}

/**
 * Only the first 19 characters are parsed, so fractional seconds and a trailing zone marker are
 * ignored. The value is read as UTC and printed as "hh:mm a" in the device zone: 14:30 UTC on a
 * UTC+3 device prints 05:30 with the Arabic PM marker.
 */
fun formatChatTime(isoTime: String): String {
    return try {
        // Locale.US keeps parsing of the fixed pattern independent of the device locale.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
        // A null result returns the input unchanged, while any exception, such as text too short
        // for the pattern, yields an empty string.
        val d = sdf.parse(isoTime.take(19)) ?: return isoTime
        val fmt = java.text.SimpleDateFormat("hh:mm a", java.util.Locale("ar"))
        fmt.timeZone = java.util.TimeZone.getDefault()
        fmt.format(d)
    } catch (e: Exception) { "" }
}
