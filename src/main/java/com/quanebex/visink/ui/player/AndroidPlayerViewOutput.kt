package com.quanebex.visink.ui.player

import androidx.media3.ui.PlayerView

import com.quanebex.visink.core.player.PlayerVideoOutput

/**
 * Android/Media3 surface handle hidden behind the [PlayerVideoOutput] contract.
 */
internal class AndroidPlayerViewOutput(val playerView: PlayerView) : PlayerVideoOutput
