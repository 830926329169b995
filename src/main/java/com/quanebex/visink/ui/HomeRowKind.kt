/*
 * Kinds of home row; HomeRow.cardType maps each kind to a card shape.
 */
package com.quanebex.visink.ui

enum class HomeRowKind {
    Resume,
    Folders,
    RecentlyAdded,
    Library,
    Loading,
}
