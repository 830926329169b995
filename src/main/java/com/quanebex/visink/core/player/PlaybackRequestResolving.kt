package com.quanebex.visink.core.player

/** Resolves a [PlaybackResolveCommand] into a [PlaybackRequest]. */
fun interface PlaybackRequestResolving {
    /**
     * Being a fun interface, it can be implemented with a lambda.
     */
    suspend fun resolve(command: PlaybackResolveCommand): PlaybackRequest
}
