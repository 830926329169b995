package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so any key missing from the payload leaves its
 * field null and callers must handle that. @SerializedName ties each property to its payload key.
 */
data class EmbyItemDetail(
    @SerializedName("Id") val id: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Type") val type: String? = null,
    @SerializedName("SeriesName") val seriesName: String? = null,
    @SerializedName("ParentId") val parentId: String? = null,
    @SerializedName("Overview") val overview: String? = null,
    @SerializedName("Taglines") val taglines: List<String>? = null,
    @SerializedName("Genres") val genres: List<String>? = null,
    @SerializedName("GenreItems") val genreItems: List<NamedItem>? = null,
    @SerializedName("Studios") val studios: List<NamedItem>? = null,
    @SerializedName("People") val people: List<EmbyPerson>? = null,
    @SerializedName("RunTimeTicks") val runTimeTicks: Long? = null,
    @SerializedName("ProductionYear") val productionYear: Int? = null,
    @SerializedName("PremiereDate") val premiereDate: String? = null,
    @SerializedName("CommunityRating") val communityRating: Double? = null,
    @SerializedName("OfficialRating") val officialRating: String? = null,
    @SerializedName("ProductionLocations") val productionLocations: List<String>? = null,
    @SerializedName("ProviderIds") val providerIds: Map<String, String>? = null,
    @SerializedName("ChildCount") val childCount: Int? = null,
    @SerializedName("UserData") val userData: UserData? = null,
    @SerializedName("PrimaryImageTag") val primaryImageTag: String? = null,
    @SerializedName("ImageTags") val imageTags: ImageTags? = null,
    @SerializedName("BackdropImageTags") val backdropImageTags: List<String>? = null,
    @SerializedName("ParentBackdropImageTags") val parentBackdropImageTags: List<String>? = null,
    @SerializedName("ParentBackdropItemId") val parentBackdropItemId: String? = null,
    @SerializedName("ParentLogoItemId") val parentLogoItemId: String? = null,
    @SerializedName("ParentLogoImageTag") val parentLogoImageTag: String? = null,
    @SerializedName("SeriesPrimaryImageTag") val seriesPrimaryImageTag: String? = null,
    @SerializedName("SeriesId") val seriesId: String? = null,
    @SerializedName("IndexNumber") val indexNumber: Int? = null,
    @SerializedName("ParentIndexNumber") val parentIndexNumber: Int? = null,
    @SerializedName("Chapters") val chapters: List<EmbyChapter>? = null,
    @SerializedName("MediaSources") val mediaSources: List<PlaybackMediaSource>? = null,
    @SerializedName("MediaStreams") val mediaStreams: List<PlaybackMediaStream>? = null,
    @SerializedName("RecursiveItemCount") val recursiveItemCount: Int? = null,
)
