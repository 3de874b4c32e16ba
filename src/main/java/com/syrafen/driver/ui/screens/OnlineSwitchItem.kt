/*
 * Renders a list card that shows a driver's online status and lets the driver toggle it. The
 * shared isOnline state drives both status texts and the switch, so any write to it, from this
 * switch or from elsewhere, redraws all three. A toggle writes the new value first and then
 * launches ToggleDriverOnlineAction on the given scope. Calls from every instance go through one
 * companion mutex.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The caller owns isOnline and scope, and this class only reads, writes and launches on them. A
 * launched call is cancelled along with that scope.
 */
internal class OnlineSwitchItem(
    private val isOnline: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val driverId: String,
    private val token: String,
) {
    private companion object {
        // Shared by every instance, since the list builds a new item on each pass.
        val onlineCalls = Mutex()
    }

    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = CardBg),
            elevation = CardDefaults.cardElevation(2.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the texts all the width the switch leaves, so long text wraps
                // instead of pushing the switch aside.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (isOnline.value) "أنت متصل الآن ⚡" else "أنت غير متصل",
                        fontWeight = FontWeight.Bold, fontSize = 16.sp,
                    )
                    Text(
                        if (isOnline.value) "تستقبل الطلبات الجديدة" else "فعّل الاتصال لاستقبال الطلبات",
                        color = Color.Gray, fontSize = 13.sp,
                    )
                }
                // The state is set before the call so the switch and both texts redraw at once,
                // while the launch keeps the call out of the composition. Rapid toggles queue their
                // calls in order, so the last one sent is the one that stays.
                Switch(
                    checked = isOnline.value,
                    onCheckedChange = { newValue ->
                        isOnline.value = newValue
                        scope.launch {
                            // newValue is captured per toggle, so each queued call sends its own
                            // value rather than the current state. withLock releases the mutex
                            // even if run throws, so one failed call does not block later ones.
                            onlineCalls.withLock { ToggleDriverOnlineAction(driverId, newValue, token).run() }
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = GreenOnline,
                        uncheckedTrackColor = Color.LightGray,
                    ),
                )
            }
        }
    }
}
