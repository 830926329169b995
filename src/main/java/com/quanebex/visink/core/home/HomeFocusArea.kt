/*
 * Enumerates the broad home screen regions that can hold focus.
 */
package com.quanebex.visink.core.home

enum class HomeFocusArea {
    None,
    Navigation,
    HeroAction,
    CarouselArrow,
    ContentRow,
}
