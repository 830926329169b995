/*
 * Gson model of a server's public info; ServerName stays null when absent.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class PublicSystemInfo(
    @SerializedName("ServerName") val serverName: String? = null
)
