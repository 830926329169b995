package com.quanebex.visink.data

/**
 * Every field is nullable and defaults to null, so any key missing from the payload leaves its
 * field null and callers must handle that. The capitalized property names carry no name
 * annotations, so renaming one can stop it matching its payload key.
 */
data class EmbyItemDetail(
    val Id: String? = null,
    val Name: String? = null,
    val Type: String? = null,
    val SeriesName: String? = null,
    val ParentId: String? = null,
    val Overview: String? = null,
    val Taglines: List<String>? = null,
    val Genres: List<String>? = null,
    val GenreItems: List<NamedItem>? = null,
    val Studios: List<NamedItem>? = null,
    val People: List<EmbyPerson>? = null,
    val RunTimeTicks: Long? = null,
    val ProductionYear: Int? = null,
    val PremiereDate: String? = null,
    val CommunityRating: Double? = null,
    val OfficialRating: String? = null,
    val ProductionLocations: List<String>? = null,
    val ProviderIds: Map<String, String>? = null,
    val ChildCount: Int? = null,
    val UserData: UserData? = null,
    val PrimaryImageTag: String? = null,
    val ImageTags: ImageTags? = null,
    val BackdropImageTags: List<String>? = null,
    val ParentBackdropImageTags: List<String>? = null,
    val ParentBackdropItemId: String? = null,
    val ParentLogoItemId: String? = null,
    val ParentLogoImageTag: String? = null,
    val SeriesPrimaryImageTag: String? = null,
    val SeriesId: String? = null,
    val IndexNumber: Int? = null,
    val ParentIndexNumber: Int? = null,
    val Chapters: List<EmbyChapter>? = null,
    val MediaSources: List<PlaybackMediaSource>? = null,
    val MediaStreams: List<PlaybackMediaStream>? = null,
    val RecursiveItemCount: Int? = null,
)
