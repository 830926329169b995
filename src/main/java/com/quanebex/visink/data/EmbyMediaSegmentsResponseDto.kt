package com.quanebex.visink.data

data class EmbyMediaSegmentsResponseDto(
    val Items: List<EmbyMediaSegmentDto>? = null,
)
