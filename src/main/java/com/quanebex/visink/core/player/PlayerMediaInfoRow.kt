package com.quanebex.visink.core.player

data class PlayerMediaInfoRow(
    val label: String,
    val value: String,
)
