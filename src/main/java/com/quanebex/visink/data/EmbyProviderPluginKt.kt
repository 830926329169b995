/*
 * Holds the Emby provider id and maps an Emby session to the shared session identity. Blank server
 * id and server name become null, and the other fields are copied as they are.
 */
@file:JvmName("EmbyProviderPluginKt")

package com.quanebex.visink.data

import com.quanebex.visink.core.provider.ProviderId
import com.quanebex.visink.core.provider.ProviderSessionIdentity

internal val EMBY_PROVIDER_ID = ProviderId("emby")

internal fun EmbySession.toProviderSessionIdentity(): ProviderSessionIdentity =
    ProviderSessionIdentity(
        providerId = EMBY_PROVIDER_ID,
        serverId = serverId.ifBlank { null },
        accountId = userId,
        username = username,
        serverUrl = serverUrl,
        serverDisplayName = serverName.ifBlank { null },
    )
