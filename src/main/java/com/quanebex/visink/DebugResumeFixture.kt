/*
 * Immutable value holding an id, title, subtitle and single artwork URL.
 */
package com.quanebex.visink

internal data class DebugResumeFixture(
    val id: String,
    val title: String,
    val subtitle: String,
    val artworkUrl: String,
)
