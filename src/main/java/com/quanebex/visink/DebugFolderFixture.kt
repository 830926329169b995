/*
 * Immutable value holding a folder id, title and its poster image URLs.
 */
package com.quanebex.visink

internal data class DebugFolderFixture(
    val id: String,
    val title: String,
    val posterUrls: List<String>,
)
