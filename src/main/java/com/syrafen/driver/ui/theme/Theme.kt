/*
 * Defines a fixed colour palette and a Compose wrapper that applies a light Material 3 colour
 * scheme built from part of it to the content passed in.
 */
package com.syrafen.driver.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB longs with a leading FF, so each colour is fully opaque.
 */
val driverGreen  = Color(0xFF22C55E)
val driverOrange = Color(0xFFFF6B35)
val driverNavy   = Color(0xFF1A1A2E)
val driverRed    = Color(0xFFEF4444)
val driverAmber  = Color(0xFFF59E0B)
val driverBlue   = Color(0xFF3B82F6)
val driverBg     = Color(0xFFF9F6F0)
val driverMuted  = Color(0xFF888888)
val driverDark   = Color(0xFF064E3B)

@Composable
fun SonicDriverTheme(content: @Composable () -> Unit) {
    // Only four roles are set here; every other role keeps the lightColorScheme default, and the
    // light scheme applies regardless of the system dark-mode setting.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary    = driverGreen,
            secondary  = driverOrange,
            background = driverBg,
            surface    = Color.White
        ),
        content = content
    )
}
