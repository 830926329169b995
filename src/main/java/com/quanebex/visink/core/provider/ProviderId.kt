/*
 * A typed provider key whose construction fails on a blank or whitespace-only value.
 */
package com.quanebex.visink.core.provider

data class ProviderId(
    val value: String
) {
    init {
        require(value.isNotBlank()) { "Provider id cannot be blank." }
    }
}
