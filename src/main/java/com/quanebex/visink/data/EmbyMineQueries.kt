/*
 * Builds Emby query-parameter maps for item listings: recently played, favorites, favorite counts,
 * resume, recent favorites by type and favorite people. Each call returns a new LinkedHashMap, so
 * parameters keep their declared order. Paged builders copy startIndex and limit into StartIndex
 * and Limit as decimal strings, with no range check. The builders share no state, so they can be
 * called in any order.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.mine.MineRecentFilter

object EmbyMineQueries {
    /**
     * Lists only played movies and episodes, most recently played first, with RunTimeTicks and
     * UserData fields. Example: startIndex 40 and limit 20 give StartIndex "40" and Limit "20",
     * the third page of 20.
     */
    fun recentRuntime(startIndex: Int, limit: Int): Map<String, String> = linkedMapOf(
        "Recursive" to "true",
        "IncludeItemTypes" to "Movie,Episode",
        "MediaTypes" to "Video",
        "IsPlayed" to "true",
        "SortBy" to "DatePlayed,SortName",
        "SortOrder" to "Descending",
        "Fields" to "RunTimeTicks,UserData",
        "EnableUserData" to "true",
        "StartIndex" to startIndex.toString(),
        "Limit" to limit.toString()
    )

    /**
     * Lists favorite movies, series and episodes, newest DateLastSaved first.
     */
    fun monthlyFavorites(startIndex: Int, limit: Int): Map<String, String> = linkedMapOf(
        "Recursive" to "true",
        "IncludeItemTypes" to "Movie,Series,Episode",
        "Filters" to "IsFavorite",
        "SortBy" to "DateLastSaved,SortName",
        "SortOrder" to "Descending",
        "Fields" to "DateCreated,DateLastSaved",
        "StartIndex" to startIndex.toString(),
        "Limit" to limit.toString()
    )

    /**
     * StartIndex 0 and Limit 1 ask for at most one item. The types value is passed through
     * unchanged, so it may be a single type or a comma-separated list.
     */
    fun favoriteCount(types: String): Map<String, String> = linkedMapOf(
        "Recursive" to "true",
        "IncludeItemTypes" to types,
        "Filters" to "IsFavorite",
        "EnableUserData" to "true",
        "StartIndex" to "0",
        "Limit" to "1"
    )

    /**
     * Sets neither Recursive nor IncludeItemTypes, so only MediaTypes Video narrows the items.
     * ImageTypeLimit 1 limits each item to one image of each Primary, Backdrop and Thumb type.
     */
    fun resume(startIndex: Int, limit: Int): Map<String, String> = linkedMapOf(
        "MediaTypes" to "Video",
        "Fields" to "PrimaryImageAspectRatio,ProductionYear,UserData,RunTimeTicks,BackdropImageTags,Overview,Genres,SeriesName,ParentIndexNumber,IndexNumber,SeriesId,SeriesPrimaryImageTag,ImageTags,ParentBackdropImageTags,ParentBackdropItemId,OfficialRating",
        "EnableUserData" to "true",
        "ImageTypeLimit" to "1",
        "EnableImageTypes" to "Primary,Backdrop,Thumb",
        "StartIndex" to startIndex.toString(),
        "Limit" to limit.toString()
    )

    fun recent(filter: MineRecentFilter, startIndex: Int, limit: Int): Map<String, String> {
        // This when is an expression with no else, so a new MineRecentFilter value will not
        // compile until it gets a branch here.
        val types = when (filter) {
            MineRecentFilter.All -> "Movie,Series,Episode"
            MineRecentFilter.Movie -> "Movie"
            MineRecentFilter.Series -> "Series"
            MineRecentFilter.Episode -> "Episode"
        }
        // Every filter choice is still limited to favorites and sorted by DateLastSaved. The field
        // list adds series and episode numbering data.
        return linkedMapOf(
            "Recursive" to "true",
            "IncludeItemTypes" to types,
            "Filters" to "IsFavorite",
            "SortBy" to "DateLastSaved,SortName",
            "SortOrder" to "Descending",
            "Fields" to "ProductionYear,DateCreated,DateLastSaved,SeriesId,SeriesName,SeriesPrimaryImageTag,ImageTags,ParentIndexNumber,IndexNumber,UserData",
            "EnableUserData" to "true",
            "ImageTypeLimit" to "1",
            "EnableImageTypes" to "Primary,Thumb",
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString()
        )
    }

    /**
     * This builder takes the user id as an explicit argument and filters with IsFavorite true
     * instead of the Filters key.
     */
    fun favoritePeople(userId: String, startIndex: Int, limit: Int): Map<String, String> = linkedMapOf(
        "UserId" to userId,
        "IsFavorite" to "true",
        "SortBy" to "DateLastSaved,SortName",
        "SortOrder" to "Descending",
        "Fields" to "DateLastSaved,ImageTags,UserData",
        "EnableUserData" to "true",
        "ImageTypeLimit" to "1",
        "EnableImageTypes" to "Primary",
        "StartIndex" to startIndex.toString(),
        "Limit" to limit.toString()
    )
}
