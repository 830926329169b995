/*
 * Implements MainText by looking up each message in the app's string resources and filling in the
 * caller's values, so the screen code never touches resources directly. Methods build formatted
 * messages from their arguments, and each property getter calls getString on every read, so
 * nothing is cached here. The order of the arguments passed to getString must match the
 * placeholders in each string resource.
 */
package com.quanebex.visink.ui

import android.content.Context
import com.quanebex.visink.R
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.ContentItemsPage
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryFilter
import com.quanebex.visink.core.library.LibrarySort
import com.quanebex.visink.core.player.PlaybackRequest

/**
 * 用 [Context] 的字符串资源生成主界面文案。传入 Activity 或应用 Context 均可,
 * 内部固定持有 applicationContext。
 */
internal class AndroidMainText(context: Context) : MainText {
    /**
     * Keeping only the application context means this object can outlive the Activity it was built
     * from without holding a reference to it.
     */
    private val appContext = context.applicationContext

    override fun restoringHome(serverName: String) =
        appContext.getString(R.string.main_msg_restoring_home, serverName)

    override fun connectedLoading(serverName: String) =
        appContext.getString(R.string.main_msg_connected_loading, serverName)

    override fun loadingLibrary(title: String) =
        appContext.getString(R.string.main_msg_loading_library, title)

    /**
     * Passes two counts: the items on the loaded page and the server's total, so a page of 50 out
     * of 320 records gives 50 and 320.
     */
    override fun libraryLoaded(title: String, page: ContentItemsPage) =
        appContext.getString(
            R.string.main_msg_library_loaded,
            title,
            page.items.size,
            page.totalRecordCount,
        )

    override fun librarySubtitle(card: ContentCard) =
        appContext.getString(R.string.main_msg_library_subtitle, card.subtitle)

    override fun loadingDetail(title: String) =
        appContext.getString(R.string.main_msg_loading_detail, title)

    /**
     * Both when blocks are expressions with no else branch, so any new sort or filter case must
     * get a label here before this compiles.
     */
    override fun librarySettingsSummary(settings: LibraryBrowseSettings): String {
        val sortLabel = when (settings.sort) {
            LibrarySort.Name -> appContext.getString(R.string.library_sort_name)
            LibrarySort.DateCreated -> appContext.getString(R.string.library_sort_date_created)
            LibrarySort.Runtime -> appContext.getString(R.string.library_sort_runtime)
            LibrarySort.Rating -> appContext.getString(R.string.library_sort_rating)
        }
        val filterLabel = when (settings.filter) {
            LibraryFilter.All -> appContext.getString(R.string.library_filter_all)
            LibraryFilter.Played -> appContext.getString(R.string.library_filter_played)
            LibraryFilter.Unplayed -> appContext.getString(R.string.library_filter_unplayed)
            LibraryFilter.Favorite -> appContext.getString(R.string.library_filter_favorite)
        }
        return appContext.getString(R.string.main_msg_library_controls, sortLabel, filterLabel)
    }

    /**
     * A blank query, including one made only of spaces, shows the empty prompt; any other query is
     * shown as typed, without trimming.
     */
    override fun searchPrompt(query: String) =
        if (query.isBlank()) {
            appContext.getString(R.string.main_msg_search_prompt_empty)
        } else {
            appContext.getString(R.string.main_msg_search_loading, query)
        }

    override fun searchLoaded(query: String, count: Int) =
        appContext.getString(R.string.main_msg_search_loaded, query, count)

    /**
     * A count of zero or less falls back to the same empty prompt that searchPrompt uses for a
     * blank query.
     */
    override fun searchRecent(count: Int) =
        if (count > 0) appContext.getString(R.string.main_msg_search_recent, count)
        else appContext.getString(R.string.main_msg_search_prompt_empty)

    override fun loadingPerson(name: String) =
        appContext.getString(R.string.main_msg_loading_person, name)

    override fun personLoaded(name: String, page: ContentItemsPage) =
        appContext.getString(
            R.string.main_msg_person_loaded,
            name,
            page.items.size,
            page.totalRecordCount,
        )

    /**
     * A null server name is replaced by the not-connected text.
     */
    override fun settingsMessage(serverName: String?, bitrateLabel: String) =
        appContext.getString(
            R.string.main_msg_settings_body,
            serverName ?: appContext.getString(R.string.main_msg_settings_not_connected),
            bitrateLabel,
        )

    /**
     * A null session gives the empty-list message. Otherwise a blank username reuses the
     * not-connected text, a blank server id shows an em dash, and the display name and URL are
     * passed unchanged.
     */
    override fun serverManagementMessage(session: MainSessionPresentation?) =
        session?.let {
            appContext.getString(
                R.string.main_msg_server_management_body,
                it.displayName,
                it.serverUrl,
                it.username.ifBlank {
                    appContext.getString(R.string.main_msg_settings_not_connected)
                },
                it.serverId.ifBlank { "—" },
            )
        } ?: appContext.getString(R.string.main_msg_server_management_empty)

    override fun playbackDeferred(title: String) =
        appContext.getString(R.string.main_msg_playback_deferred, title)

    /**
     * The decision is passed by its name property as it stands; this class does not look it up in
     * resources.
     */
    override fun playbackResolved(request: PlaybackRequest) =
        appContext.getString(
            R.string.main_msg_playback_resolved,
            request.title,
            request.decision.name,
        )

    /**
     * The flag chooses the added or removed resource; the title is the only argument either way.
     */
    override fun favoriteStatusChanged(title: String, isFavorite: Boolean) =
        appContext.getString(
            if (isFavorite) R.string.main_msg_favorite_added else R.string.main_msg_favorite_removed,
            title,
        )

    /**
     * Like every property below, this getter calls getString on each read instead of storing the
     * result.
     */
    override val connectInstructions: String get() = appContext.getString(R.string.main_msg_connect_instructions)
    override val settingsDeferred: String get() = appContext.getString(R.string.main_msg_settings_deferred)
    override val quickConnectDeferred: String get() = appContext.getString(R.string.main_msg_quick_connect_deferred)
    override val missingCredentials: String get() = appContext.getString(R.string.main_msg_missing_credentials)
    override val connecting: String get() = appContext.getString(R.string.main_msg_connecting)
    override val connectionFailedFallback: String get() = appContext.getString(R.string.main_msg_connection_failed_fallback)

    override val editServer: String get() = appContext.getString(R.string.main_msg_edit_server)
    override val editUsername: String get() = appContext.getString(R.string.main_msg_edit_username)
    override val editPassword: String get() = appContext.getString(R.string.main_msg_edit_password)

    override val refreshingHome: String get() = appContext.getString(R.string.main_msg_refreshing_home)
    override val homeLoadedHelp: String get() = appContext.getString(R.string.main_msg_home_loaded_help)
    override val homeSignedOut: String get() = appContext.getString(R.string.main_msg_home_signed_out)
    override val homeLoadFailedFallback: String get() = appContext.getString(R.string.main_msg_home_load_failed_fallback)
    override val contentLoadFailedFallback: String get() = appContext.getString(R.string.main_msg_content_load_failed_fallback)

    override val actionBackHome: String get() = appContext.getString(R.string.action_back_home)
    override val actionLoadMore: String get() = appContext.getString(R.string.action_load_more)
    override val actionOpen: String get() = appContext.getString(R.string.action_primary_open)
    override val actionFavoriteAdd: String get() = appContext.getString(R.string.action_favorite)
    override val actionFavoriteRemove: String get() = appContext.getString(R.string.action_unfavorite)
    override val actionSort: String get() = appContext.getString(R.string.action_sort)
    override val actionFilter: String get() = appContext.getString(R.string.action_filter)

    override val libraryBadge: String get() = appContext.getString(R.string.content_badge_library)
    override val noItems: String get() = appContext.getString(R.string.section_content_empty)

    override val searchBadge: String get() = appContext.getString(R.string.content_badge_search)
    override val personBadge: String get() = appContext.getString(R.string.content_badge_person)

    override val settingsBadge: String get() = appContext.getString(R.string.content_badge_settings)
    override val settingsTitle: String get() = appContext.getString(R.string.settings_title)
    override val settingsSubtitle: String get() = appContext.getString(R.string.settings_subtitle)
    override val settingsBitrateTitle: String get() = appContext.getString(R.string.settings_item_bitrate)
    override val settingsAccountTitle: String get() = appContext.getString(R.string.settings_item_account)
    override val settingsConnectTitle: String get() = appContext.getString(R.string.settings_item_connect)
    override val settingsAboutTitle: String get() = appContext.getString(R.string.settings_item_about)
    override val settingsServersTitle: String get() = appContext.getString(R.string.settings_item_servers)
    override val serverManagementTitle: String get() = appContext.getString(R.string.server_management_title)
    override val serverManagementSubtitle: String get() = appContext.getString(R.string.server_management_subtitle)
}
