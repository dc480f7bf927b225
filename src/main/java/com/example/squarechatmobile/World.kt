/*
 * Supported regions, each with a code matching its name and a display label.
 */
package com.example.squarechatmobile

enum class World(val code: String, val label: String) {
  NL(code = "NL", label = "Nederland"),
  EN(code = "EN", label = "English"),
}
