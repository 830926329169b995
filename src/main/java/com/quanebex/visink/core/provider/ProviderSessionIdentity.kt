/*
 * Describes whose a stored session is, with stableEquals comparing identities while ignoring the
 * display name.
 */
package com.quanebex.visink.core.provider

data class ProviderSessionIdentity(
    val providerId: ProviderId,
    val serverId: String?,
    val accountId: String,
    val username: String,
    val serverUrl: String,
    val serverDisplayName: String? = null,
) {
    fun stableEquals(other: ProviderSessionIdentity): Boolean {
        // Leaves out serverDisplayName, so a renamed server still matches, where the generated
        // equals would not.
        return providerId == other.providerId &&
            serverId == other.serverId &&
            accountId == other.accountId &&
            username == other.username &&
            serverUrl == other.serverUrl
    }
}
