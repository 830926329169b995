/*
 * Answers decoder-support questions by asking the capabilities provider's device snapshot for a
 * verdict. Each answer is remembered per requirement in a concurrent map, so repeated queries for
 * the same requirement skip re-evaluation.
 */
package com.quanebex.visink.ui.player

import com.quanebex.visink.core.player.PlaybackCapabilityVerdict
import com.quanebex.visink.core.player.PlaybackCodecRequirement
import com.quanebex.visink.core.player.PlaybackDeviceCapabilitiesProvider
import com.quanebex.visink.core.player.PlaybackPlatformDecoderProbe

import java.util.concurrent.ConcurrentHashMap

internal class AndroidMedia3CapabilityProbe(
    private val capabilitiesProvider: PlaybackDeviceCapabilitiesProvider =
        PlaybackDeviceCapabilitiesProvider.Baseline,
) : PlaybackPlatformDecoderProbe {
    private val cache = ConcurrentHashMap<PlaybackCodecRequirement, PlaybackCapabilityVerdict>()

    override fun evaluate(requirement: PlaybackCodecRequirement): PlaybackCapabilityVerdict {
        return cache.getOrPut(requirement) { evaluateUncached(requirement) }
    }

    private fun evaluateUncached(requirement: PlaybackCodecRequirement): PlaybackCapabilityVerdict {
        // Any exception from the provider or the snapshot becomes Unknown, and that Unknown is
        // cached like any other verdict.
        return runCatching {
            capabilitiesProvider.snapshot().evaluate(requirement)
        }.getOrDefault(PlaybackCapabilityVerdict.Unknown)
    }
}
