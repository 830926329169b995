package com.quanebex.visink.core.home

/** Kind of a home content entry. */
enum class HomeContentKind {
    /**
     * Adding a constant breaks compilation of exhaustive when expressions over this enum.
     */
    Movie,
    Series,
    Episode,
    Collection,
}
