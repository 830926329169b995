/*
 * The result is never empty, and every input is trimmed before use.
 */
package com.quanebex.visink.core.player

/**
 * 解析播放会话 ID：优先使用服务端提供的值，否则由条目 ID 与媒体源 ID 生成本地标识。
 */
object PlaybackPlaySessionIdentity {
    fun resolve(
        serverValue: String?,
        itemId: String,
        mediaSourceId: String?,
    ): String {
        // A whitespace-only server value counts as absent.
        val server = serverValue?.trim().orEmpty()
        if (server.isNotEmpty()) {
            return server
        }

        val item = itemId.trim().ifEmpty { "item" }
        val source = mediaSourceId?.trim()?.takeIf(String::isNotEmpty) ?: "source"
        // Example: itemId " 42 " with a null source gives visink-42-source.
        return "visink-$item-$source"
    }
}
