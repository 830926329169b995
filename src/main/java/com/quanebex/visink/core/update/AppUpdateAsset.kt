/*
 * Describes one downloadable update file by name, URL and size.
 */
package com.quanebex.visink.core.update

data class AppUpdateAsset(
    val name: String,
    val url: String,
    val size: Long,
)
