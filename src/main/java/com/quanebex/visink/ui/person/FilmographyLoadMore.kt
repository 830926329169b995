/*
 * Adapts PersonDetailViewModel.loadMoreIfNeeded into an (Int) -> Unit function by delegation.
 */
package com.quanebex.visink.ui.person

internal class FilmographyLoadMore(
    private val receiver: PersonDetailViewModel,
) : (Int) -> Unit by receiver::loadMoreIfNeeded
