package com.quanebex.visink.data

/**
 * 图片标签映射(Primary=海报, Thumb=剧照, Logo=透明Logo)。
 */
data class ImageTags(
    val Primary: String? = null,
    val Thumb: String? = null,
    val Logo: String? = null,
    val Backdrop: String? = null,
)
