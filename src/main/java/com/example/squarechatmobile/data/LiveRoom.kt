/*
 * Room listing entry holding two localized names, a user count and a capacity defaulting to 20.
 */
package com.example.squarechatmobile.data

data class LiveRoom(
    val id: String,
    val nameNl: String,
    val nameEn: String,
    val users: Int,
    val capacity: Int = 20,
) {
    fun displayName(worldCode: String): String {
        // Case-insensitive, so "NL" yields nameNl; every other code yields nameEn.
        return when (worldCode.lowercase()) {
            "nl" -> nameNl
            else -> nameEn
        }
    }
}
