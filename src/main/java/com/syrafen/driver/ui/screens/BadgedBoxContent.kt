/*
 * Fills the badge slot of a BadgedBox, drawing a Badge with BadgeCountText inside it only while
 * the shared unread count is positive.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The unread badge on the chat button. */
internal class BadgedBoxContent(
    private val unreadCount: MutableState<Int>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // A count of zero or below draws nothing, so the badge disappears rather than showing 0.
        if (unreadCount.value > 0) {
            Badge(content = BadgeCountText(unreadCount))
        }
    }
}
