package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

/**
 * 图片标签映射(Primary=海报, Thumb=剧照, Logo=透明Logo)。
 */
data class ImageTags(
    @SerializedName("Primary") val primary: String? = null,
    @SerializedName("Thumb") val thumb: String? = null,
    @SerializedName("Logo") val logo: String? = null,
    @SerializedName("Backdrop") val backdrop: String? = null,
)
