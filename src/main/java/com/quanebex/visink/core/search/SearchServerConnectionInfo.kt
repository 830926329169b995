/*
 * Describes how to reach one search server; role holds a non-blank SearchServerId, and the
 * credential reference defaults to null.
 */
package com.quanebex.visink.core.search

import com.quanebex.visink.core.provider.ProviderCredentialReference

data class SearchServerConnectionInfo(
    val id: String,
    val role: SearchServerId,
    val displayName: String,
    val serverUrl: String,
    val username: String,
    val credentialReference: ProviderCredentialReference? = null,
)
