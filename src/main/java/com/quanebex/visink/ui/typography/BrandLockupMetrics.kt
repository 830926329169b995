/*
 * Holds one compile-time Float constant, TVOS_TRACKING_EM, for other code to read.
 */
package com.quanebex.visink.ui.typography

object BrandLockupMetrics {
    const val TVOS_TRACKING_EM = -0.02f
}
