/*
 * Keeps fixed composable lambdas for an order-detail screen as values of one object: a bold
 * driverNavy title, back and chat icons tinted driverGreen, and a row of a delivery icon, spacer
 * and bold label. Each value is created once, so every read yields the same lambda.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrafen.driver.ui.theme.driverGreen
import com.syrafen.driver.ui.theme.driverNavy

object OrderDetailScreenSingletons {
  internal val orderDetailsTitle: @Composable () -> Unit = {
    Text("تفاصيل الطلب", fontWeight = FontWeight.Black, color = driverNavy)
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = null, tint = driverGreen)
  }

  internal val chatIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Chat, contentDescription = null, tint = driverGreen)
  }

  /**
   * The RowScope receiver lets this lambda serve as a button's row content; unlike the other icons
   * here, the delivery icon sets no tint, so it takes the surrounding content color.
   */
  internal val onTheWayButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.DeliveryDining, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("في الطريق للعميل", fontWeight = FontWeight.Black, fontSize = 15.sp)
  }
}
