package com.quanebex.visink.ui.mine

/**
 * What a Mine section shows; exactly one at a time.
 * - [Skeleton] placeholder while loading
 * - [Row] the item row
 * - [Message] error or empty message
 * - [Hidden] section not shown
 */
enum class MineSectionSurface {
    /**
     * mineSectionSurface chooses the value, and Hidden overrides every other state.
     */
    Skeleton,
    Row,
    Message,
    Hidden,
}
