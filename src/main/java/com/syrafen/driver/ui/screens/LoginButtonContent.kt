/*
 * Renders the inside of the submit button row, showing a small white spinner while loading or else
 * an icon and label picked by login versus sign-up mode. Both flags are read from shared
 * MutableState objects, so changing them elsewhere recomposes this content.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.PersonAdd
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

internal class LoginButtonContent(
    private val loadingState: MutableState<Boolean>,
    private val isLoginState: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // While loading, the spinner replaces the icon and the text entirely.
        if (loadingState.value) {
            CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            // The icon and the label both follow the same mode flag, so they always switch
            // together.
            Icon(if (isLoginState.value) Icons.Default.DeliveryDining else Icons.Default.PersonAdd, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (isLoginState.value) "دخول" else "إنشاء الحساب", fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}
