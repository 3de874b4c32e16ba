/*
 * Fills a button row for the driver form. While the loading flag is true it shows only a small
 * white spinner; otherwise it shows a check icon, a 10dp gap and a bold label.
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

@Composable
private fun RowScope.DriverButtonContent(loading: MutableState<Boolean>) {
    // Reading loading.value during composition makes this content recompose whenever the flag
    // changes, so the toggles in RegisterDriverAction swap the spinner and the label.
    if (loading.value) CircularProgressIndicator(
        modifier = Modifier.size(22.dp),
        color = Color.White, strokeWidth = 2.dp
    ) else {
        Icon(Icons.Default.CheckCircle, null)
        Spacer(Modifier.width(10.dp))
        Text("تأكيد وتسجيل الملف",
            fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}
