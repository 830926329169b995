/*
 * Bundles a launch id and resolve command into one Serializable value.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class PlaybackLaunchPayload(
    val launchId: String,
    val command: PlaybackResolveCommand
) : Serializable
