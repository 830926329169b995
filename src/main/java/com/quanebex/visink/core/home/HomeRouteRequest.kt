/*
 * Closed set of navigation requests from the home screen, with each case carrying just the
 * identifiers its destination needs; an exhaustive when must handle all eight cases.
 */
package com.quanebex.visink.core.home

sealed interface HomeRouteRequest {
  data object AccountMenu : HomeRouteRequest

  data object HomeScrollTop : HomeRouteRequest

  /**
   * Both collection flags default to false, so a plain folder needs only its id and title.
   */
  data class Library(
    val folderId: String,
    val folderTitle: String,
    val containsCollections: Boolean = false,
    val listsCollectionItems: Boolean = false,
  ) : HomeRouteRequest

  data object Mine : HomeRouteRequest

  data class MovieDetail(
    val itemId: String,
  ) : HomeRouteRequest

  data object Search : HomeRouteRequest

  data class SeriesDetail(
    val seriesId: String,
  ) : HomeRouteRequest

  /**
   * Unlike HomeResumeItem, detailIdentity is non-null here.
   */
  data class Player(
    val itemId: String,
    val resumePositionMs: Long,
    val title: String,
    val detailIdentity: HomeDetailIdentity,
    val officialRating: String? = null,
  ) : HomeRouteRequest
}
