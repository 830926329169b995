/*
 * Identifies one user on one server, taken from a session.
 */
package com.quanebex.visink.data

internal data class EmbyUserDataMutationScope(
    val serverUrl: String,
    val userId: String,
) {
    companion object {
        fun from(session: EmbySession): EmbyUserDataMutationScope {
            return EmbyUserDataMutationScope(
                serverUrl = session.serverUrl.trimEnd('/'),
                userId = session.userId,
            )
        }
    }
}
