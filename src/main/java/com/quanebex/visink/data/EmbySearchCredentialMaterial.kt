package com.quanebex.visink.data

/**
 * In-memory credential material for aggregated retrieval; it has no serializers.
 */
internal data class EmbySearchCredentialMaterial(
    val currentSession: EmbySession?,
    val password: String?,
    val persistsReauthentication: Boolean
)
