/*
 * Holds fixed composable lambdas for a registration screen: a title text, a back-arrow icon tinted
 * driverGreen, and a row of an edit icon, a spacer and a label. Each is a val of a singleton
 * object, so it is built once and every read returns the same lambda instance.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable

import com.syrafen.driver.ui.theme.driverGreen

object DriverRegistrationScreenSingletons {
  /**
   * Plain Text with default styling, unlike the bold, driverNavy title of the same name in
   * OrderDetailScreenSingletons.
   */
  internal val orderDetailsTitle: @Composable () -> Unit = {
    Text(text = "تفاصيل الطلب")
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = null, tint = driverGreen)
  }

  // Content of the "change photo" text button
  internal val changePhotoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.Edit,
      contentDescription = null,
      modifier = Modifier.size(14.dp),
      tint = driverGreen
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("تغيير الصورة", color = driverGreen, fontSize = 12.sp)
  }
}
