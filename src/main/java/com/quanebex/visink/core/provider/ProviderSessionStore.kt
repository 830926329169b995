/*
 * Generic storage for a single current session of a caller-chosen type.
 */
package com.quanebex.visink.core.provider

interface ProviderSessionStore<Session> {
    fun loadCurrentSession(): Session?
    fun saveCurrentSession(session: Session)
    fun clearCurrentSession()
}
