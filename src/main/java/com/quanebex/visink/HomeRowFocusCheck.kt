package com.quanebex.visink

/**
 * Exposes MainActivity.homeRowHasFocusableCards as an (Int) -> Boolean function keyed by row
 * index.
 */
internal class HomeRowFocusCheck(
    private val activity: MainActivity,
) : (Int) -> Boolean {
    override fun invoke(rowIndex: Int): Boolean =
        activity.homeRowHasFocusableCards(rowIndex)
}
