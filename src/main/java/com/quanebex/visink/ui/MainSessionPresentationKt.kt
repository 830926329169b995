/*
 * Converts a provider session identity for the UI; a null server id or name becomes empty, so
 * displayName then shows the URL.
 */
@file:JvmName("MainSessionPresentationKt")

package com.quanebex.visink.ui

import com.quanebex.visink.core.provider.ProviderSessionIdentity

internal fun ProviderSessionIdentity.toMainSessionPresentation(): MainSessionPresentation {
    return MainSessionPresentation(
        serverId = serverId.orEmpty(),
        username = username,
        serverUrl = serverUrl,
        serverName = serverDisplayName.orEmpty(),
    )
}
