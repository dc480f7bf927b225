/*
 * Brand color constants shared across the theme; Theme.kt builds its light and dark color schemes
 * partly from these values.
 */
package com.example.squarechatmobile.ui.theme

import androidx.compose.ui.graphics.Color

val SCPurple = Color(0xFF6C5CE7)
val SCPurpleSoft = Color(0xFFB8B1FF)
val SCBackground = Color(0xFFF6F4FF)
val SCSurface = Color(0xFFFFFFFF)
val SCTextPrimary = Color(0xFF15151A)
val SCTextSecondary = Color(0xFF5C5C6A)
val SCBorderSoft = Color(0xFFE6E2FF)
