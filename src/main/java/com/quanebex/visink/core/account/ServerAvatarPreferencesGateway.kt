/*
 * Stores one avatar key per server. Of these methods, only avatarKeyOrNull's signature allows
 * reporting that no key exists.
 */
package com.quanebex.visink.core.account

interface ServerAvatarPreferencesGateway {
    fun avatarKey(serverUrl: String?): String
    fun avatarKeyOrNull(serverUrl: String?): String?
    fun ensureAvatarKey(serverUrl: String?): String
    fun rememberAvatarKey(serverUrl: String?, key: String)
}
