/*
 * Reports reachability plus a latency in milliseconds that may be null.
 */
package com.quanebex.visink.core.account

data class AccountHealthStatus(
    val isReachable: Boolean,
    val latencyMs: Int?,
)
