package com.quanebex.visink.core.mine

/**
 * Filter tabs of the recently-watched section.
 */
enum class MineRecentFilter { All, Movie, Series, Episode }
