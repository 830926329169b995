/*
 * Start position and autoplay flag; Serializable for standard Java serialization.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class PlayerStartPlan(
    val positionMs: Long,
    val playWhenReady: Boolean
) : Serializable
