/*
 * Lists the three app colour themes: light, dark and pastel.
 */
package com.example.squarechatmobile

enum class ThemeMode { LIGHT, DARK, PASTEL }
