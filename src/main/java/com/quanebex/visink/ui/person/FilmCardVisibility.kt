/*
 * Adapts PersonDetailActivity.ensureFilmCardVisible into a (View) -> Unit function by delegation.
 */
package com.quanebex.visink.ui.person

import android.view.View

internal class FilmCardVisibility(
    private val receiver: PersonDetailActivity,
) : (View) -> Unit by receiver::ensureFilmCardVisible
