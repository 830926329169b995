package com.quanebex.visink.data

internal data class EmbyChapter(

    val Name: String? = null,

    val StartPositionTicks: Long? = null,

    val ImageTag: String? = null
)
