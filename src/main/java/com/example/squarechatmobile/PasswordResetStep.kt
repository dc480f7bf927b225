/*
 * Marks the two stages of a password reset: request, then confirm.
 */
package com.example.squarechatmobile

enum class PasswordResetStep {
    REQUEST,
    CONFIRM
}
