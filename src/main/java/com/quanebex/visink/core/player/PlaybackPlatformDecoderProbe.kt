package com.quanebex.visink.core.player

/** 运行时解码能力探测接口。 */
interface PlaybackPlatformDecoderProbe {
    /** 评估给定的编解码要求，返回判定结果。 */
    fun evaluate(requirement: PlaybackCodecRequirement): PlaybackCapabilityVerdict
}
