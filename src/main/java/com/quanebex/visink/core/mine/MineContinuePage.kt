/*
 * One page of continue items plus the overall total count.
 */
package com.quanebex.visink.core.mine

data class MineContinuePage(
    val items: List<MineContinueItem>,
    val totalCount: Int,
)
