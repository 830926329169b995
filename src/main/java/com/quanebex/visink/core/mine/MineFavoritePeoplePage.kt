/*
 * Carries one page of favorite people together with a separate total count, which need not equal
 * the size of items.
 */
package com.quanebex.visink.core.mine

data class MineFavoritePeoplePage(
    val items: List<MineFavoritePerson>,
    val totalCount: Int,
)
