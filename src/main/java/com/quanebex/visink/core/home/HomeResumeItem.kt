/*
 * Immutable resume entry with progress and a millisecond position; playerTitle defaults to title
 * when not supplied.
 */
package com.quanebex.visink.core.home

import com.quanebex.visink.core.artwork.ArtworkResource

data class HomeResumeItem(
  val id: String,
  val title: String,
  val playerTitle: String = title,
  val subtitle: String,
  val artwork: ArtworkResource?,
  val progress: Double,
  val resumePositionMs: Long,
  val detailIdentity: HomeDetailIdentity?,
  val officialRating: String? = null,
)
