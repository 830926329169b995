/*
 * Builds the Emby Authorization header value. It always lists the client, device, device id and
 * version, and adds user id and token only when the session provides them.
 */
package com.quanebex.visink.data

object EmbyRequestHeaders {
    fun authorization(
        session: EmbySession?,
        deviceId: String,
        clientName: String = "VisInk"
    ): String {
        val fields = mutableListOf(
            "Client=\"$clientName\"",
            "Device=\"Android TV\"",
            "DeviceId=\"$deviceId\"",
            "Version=\"0.1.0\""
        )
        // Null or blank values are skipped, so a null session gives a header with only the four
        // fixed fields.
        session?.userId?.takeIf(String::isNotBlank)?.let { fields.add("UserId=\"$it\"") }
        session?.accessToken?.takeIf(String::isNotBlank)?.let { fields.add("Token=\"$it\"") }
        return "Emby ${fields.joinToString(", ")}"
    }
}
