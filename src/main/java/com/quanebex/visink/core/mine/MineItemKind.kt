/*
 * Classifies each recent item as a movie, a series or an episode.
 */
package com.quanebex.visink.core.mine

enum class MineItemKind { Movie, Series, Episode }
