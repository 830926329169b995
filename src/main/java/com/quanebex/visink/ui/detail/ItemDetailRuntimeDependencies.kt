/*
 * Groups the collaborators for item detail into one immutable value. Only the session identity and
 * item provider are required. Episodes, favorite and played writers, both factories and the forced
 * visual state default to null, and selection memory defaults to
 * NoOpPlaybackSelectionMemoryGateway.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.content.Intent
import com.quanebex.visink.core.detail.ItemDetailEpisodesProvider
import com.quanebex.visink.core.detail.ItemDetailFavoriteWriter
import com.quanebex.visink.core.detail.ItemDetailPlayedWriter
import com.quanebex.visink.core.detail.ItemDetailProvider
import com.quanebex.visink.core.detail.ItemDetailVisualState
import com.quanebex.visink.core.player.NoOpPlaybackSelectionMemoryGateway
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.player.PlaybackSelectionMemoryGateway
import com.quanebex.visink.core.provider.ProviderSessionIdentity

/**
 * playbackRequestFactory suspends and may yield null for a resolve command. playerIntentFactory
 * builds an Intent from a Context and a resolved request.
 */
data class ItemDetailRuntimeDependencies(
    val sessionIdentity: ProviderSessionIdentity,
    val itemProvider: ItemDetailProvider,
    val episodesProvider: ItemDetailEpisodesProvider? = null,
    val favoriteWriter: ItemDetailFavoriteWriter? = null,
    val playedWriter: ItemDetailPlayedWriter? = null,
    val selectionMemoryStore: PlaybackSelectionMemoryGateway = NoOpPlaybackSelectionMemoryGateway,
    val playbackRequestFactory: (suspend (PlaybackResolveCommand) -> PlaybackRequest?)? = null,
    val playerIntentFactory: ((Context, PlaybackRequest) -> Intent)? = null,
    val forcedVisualState: ItemDetailVisualState? = null,
)
