/*
 * Picks which of two authentication flows is active.
 */
package com.example.squarechatmobile

enum class AuthMode { LOGIN, REGISTER }
