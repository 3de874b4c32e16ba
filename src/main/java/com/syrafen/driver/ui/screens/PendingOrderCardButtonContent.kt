/*
 * Returns the accept button's row content. Because accepting is read inside the composable lambda,
 * Compose redraws the content when it changes, for example when PendingOrderCardAcceptAction sets
 * it to true.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Accept button content: a spinner while accepting, otherwise the accept label.
internal fun PendingOrderCardButtonContent(accepting: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
   if (accepting.value) {
      // The spinner is white like the label, so both states share one colour on the button.
      CircularProgressIndicator(
         modifier = Modifier.size(22.dp),
         color = Color.White,
      )
   } else {
      Text(
         "✅ قبول الطلب",
         color = Color.White,
         fontSize = 15.sp,
         fontWeight = FontWeight.Bold,
      )
   }
}
