/*
 * Pairs one of two Material 3 color schemes with the app's custom typography for all content drawn
 * inside the theme composable. By default the system dark setting decides which scheme is used,
 * but a caller can force either one by passing darkTheme.
 */
package com.example.squarechatmobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep the lightColorScheme defaults, so only these eight roles differ from
 * the standard Material palette.
 */
private val LightColorScheme = lightColorScheme(
    primary = SCPurple,
    onPrimary = Color.White,
    secondary = SCPurpleSoft,
    onSecondary = SCTextPrimary,
    background = Color(0xFFEEE9FF),
    onBackground = SCTextPrimary,
    surface = SCSurface,
    onSurface = SCTextPrimary
)

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF8E7CFF),
    onPrimary = Color(0xFF0E0F14),
    secondary = SCPurple,
    onSecondary = Color.White,
    background = Color(0xFF0E0F14),
    onBackground = Color.White,
    surface = Color(0xFF141622),
    onSurface = Color.White
)

/**
 * Wrap a screen's root content in this; descendants then read these colors and text styles through
 * MaterialTheme.
 */
@Composable
fun SquareChatMobileTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = SquareChatTypography,
        content = content
    )
}
