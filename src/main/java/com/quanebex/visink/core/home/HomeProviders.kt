/*
 * Groups the hero, resume, folder, library and favorite-writer collaborators into one value.
 */
package com.quanebex.visink.core.home

data class HomeProviders(
  val hero: HomeHeroProvider,
  val resume: HomeResumeProvider,
  val folders: HomeFolderProvider,
  val library: HomeLibraryProvider,
  val favoriteWriter: HomeFavoriteWriter,
)
