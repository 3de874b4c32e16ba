package com.syrafen.driver.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB; the leading FF makes each color fully opaque.
 */
val DriverGreen  = Color(0xFF22C55E)
val DriverOrange = Color(0xFFFF6B35)
val DriverNavy   = Color(0xFF1A1A2E)
val DriverRed    = Color(0xFFEF4444)
val DriverAmber  = Color(0xFFF59E0B)
val DriverBlue   = Color(0xFF3B82F6)
val DriverBg     = Color(0xFFF9F6F0)
val DriverMuted  = Color(0xFF888888)
val DriverDark   = Color(0xFF064E3B)

@Composable
fun SonicDriverTheme(content: @Composable () -> Unit) {
    // Roles not passed to lightColorScheme keep its defaults, and this theme uses that light
    // scheme even in system dark mode.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary    = DriverGreen,
            secondary  = DriverOrange,
            background = DriverBg,
            surface    = Color.White
        ),
        content = content
    )
}
