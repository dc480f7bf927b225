/*
 * Holds one app release's metadata: version code and name, APK URL, changelog, mandatory flag, and
 * optional minimum supported version, checksum and texts.
 */
package com.example.squarechatmobile.data

data class UpdateInfo(
    val appId: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val minSupportedVersionCode: Long?,
    val apkUrl: String,
    val publishedAt: String?,
    val title: String?,
    val message: String?,
    val changelog: List<String>,
    val mandatory: Boolean,
    val sha256: String?
)
