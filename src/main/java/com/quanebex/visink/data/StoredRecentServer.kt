/*
 * Holds one recent server entry, with every field nullable and defaulting to null, plus its
 * address list and a separately stored active address id.
 */
package com.quanebex.visink.data

internal data class StoredRecentServer(
    val id: String? = null,
    val name: String? = null,
    val url: String? = null,
    val lastUser: String? = null,
    val lastPassword: String? = null,
    val lastConnectedAt: Long? = null,
    val addresses: List<StoredRecentServerAddress>? = null,
    val activeAddressId: String? = null,
    val accountAvatarAssetName: String? = null,
    val isUnsaved: Boolean? = null,
)
