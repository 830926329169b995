/*
 * Identifies the installed package by version name, version code and native library ABIs.
 */
package com.quanebex.visink.core.update

data class AppUpdateCurrentPackage(
    val versionName: String,
    val versionCode: Int,
    val nativeLibraryAbis: Set<String>,
)
