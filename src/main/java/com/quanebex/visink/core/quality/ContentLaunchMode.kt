/*
 * Lists the three modes that ProductionContentPolicy.resolveLaunchMode chooses between.
 */
package com.quanebex.visink.core.quality

enum class ContentLaunchMode {
    Runtime,
    AuthenticationRecovery,
    DebugPreview,
}
