/*
 * Supplies row content that shows either a spinner or a check icon with a success label. Because
 * updating is a MutableState read during composition, changing it elsewhere recomposes this
 * content and swaps the branches.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements the composable RowScope lambda type, so an instance can be passed wherever a row
 * content block is expected.
 */
private class DeliveredBadge(
    private val updating: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scopeReceiver: RowScope) {
        // While true, only the 20dp spinner is drawn. The icon, spacer and text appear once it
        // becomes false.
        if (updating.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(Icons.Default.CheckCircle, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("تم التسليم بنجاح ✓", fontSize = 15.sp, fontWeight = FontWeight.Black)
        }
    }
}
