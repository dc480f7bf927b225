package com.example.squarechatmobile

/**
 * Declares an empty class with no members, constructor parameters or behavior.
 */
class `MainActivityKt$$ExternalSyntheticBackport0`
