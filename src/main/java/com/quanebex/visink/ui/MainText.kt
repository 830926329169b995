/*
 * Declares every piece of text the main screens show. Fixed labels are properties. Messages built
 * from runtime values, such as server names, pages, counts, settings and playback requests, are
 * functions. Because it is an interface, the wording comes from whichever implementation is
 * supplied.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.ContentItemsPage
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.player.PlaybackRequest

/** Localized strings for the main UI. */
internal interface MainText {
    val connectInstructions: String
    val connecting: String
    val quickConnectDeferred: String
    val missingCredentials: String
    val libraryBadge: String
    val personBadge: String
    val searchBadge: String
    val settingsBadge: String
    val settingsTitle: String
    val settingsSubtitle: String
    val settingsServersTitle: String
    val settingsAccountTitle: String
    val settingsBitrateTitle: String
    val settingsConnectTitle: String
    val settingsAboutTitle: String
    val settingsDeferred: String
    val serverManagementTitle: String
    val serverManagementSubtitle: String
    val editServer: String
    val editUsername: String
    val editPassword: String
    val connectionFailedFallback: String
    val contentLoadFailedFallback: String
    val homeLoadFailedFallback: String
    val refreshingHome: String
    val homeSignedOut: String
    val homeLoadedHelp: String
    val noItems: String
    val actionFilter: String
    val actionSort: String
    val actionFavoriteAdd: String
    val actionFavoriteRemove: String
    val actionOpen: String
    val actionLoadMore: String
    val actionBackHome: String

    fun connectedLoading(serverName: String): String
    fun restoringHome(serverName: String): String
    fun favoriteStatusChanged(title: String, isFavorite: Boolean): String
    fun loadingLibrary(title: String): String
    /**
     * Receives the whole page instead of a count, so an implementation can draw any figure it
     * reports from the page.
     */
    fun libraryLoaded(title: String, page: ContentItemsPage): String
    fun librarySubtitle(card: ContentCard): String
    fun loadingDetail(title: String): String
    fun librarySettingsSummary(settings: LibraryBrowseSettings): String
    fun playbackResolved(request: PlaybackRequest): String
    fun playbackDeferred(title: String): String
    fun loadingPerson(name: String): String
    fun personLoaded(name: String, page: ContentItemsPage): String
    fun searchLoaded(query: String, count: Int): String
    fun searchRecent(count: Int): String
    fun searchPrompt(query: String): String
    /**
     * The session is nullable, so an implementation must also produce a message when no server
     * session exists.
     */
    fun serverManagementMessage(session: MainSessionPresentation?): String
    /**
     * The server name is nullable as well, so the settings message must cover the case with no
     * connected server.
     */
    fun settingsMessage(serverName: String?, bitrateLabel: String): String
}
