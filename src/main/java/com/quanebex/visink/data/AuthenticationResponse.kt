package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

/**
 * @SerializedName maps the PascalCase response keys; any absent field stays null.
 */
data class AuthenticationResponse(
    @SerializedName("AccessToken") val accessToken: String? = null,
    @SerializedName("ServerId") val serverId: String? = null,
    @SerializedName("User") val user: EmbyUser? = null,
)
