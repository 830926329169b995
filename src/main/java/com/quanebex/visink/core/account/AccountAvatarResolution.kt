/*
 * Either a bundled avatar image by asset name, or an empty fallback.
 */
package com.quanebex.visink.core.account

sealed interface AccountAvatarResolution {
    data class BundledImage(val assetName: String) : AccountAvatarResolution

    data object EmptyFallback : AccountAvatarResolution
}
