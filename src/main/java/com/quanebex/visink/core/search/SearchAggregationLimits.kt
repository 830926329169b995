/*
 * Caps how many active servers SearchAllFlowState.derive keeps filters and results for.
 */
package com.quanebex.visink.core.search

object SearchAggregationLimits {
    const val MAX_SERVERS: Int = 5
}
