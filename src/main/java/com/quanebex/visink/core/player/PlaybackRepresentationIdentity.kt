/*
 * Identifies one byte representation of a resource and decides whether two identities may share
 * cached ranges. Validators are chosen in this order: strong ETag, then an old-enough
 * Last-Modified date, then total length.
 */
package com.quanebex.visink.core.player

data class PlaybackRepresentationIdentity(
    val resourceKey: String,
    val totalLength: Long?,
    val etag: String?,
    val lastModifiedEpochMs: Long?,
    val responseDateEpochMs: Long?,
    val sessionIdentity: String,
    val lastModifiedHttpDate: String? = null,
    val provisional: Boolean = false,
) {
    init {
        require(resourceKey.isNotBlank())
        require(totalLength == null || totalLength >= 0L)
        require(sessionIdentity.isNotBlank())
    }

    /**
     * A weak (W/) or blank ETag is skipped. The Last-Modified text is used only when the epoch
     * values are at least 60 s apart. For example, 30,000 ms apart gives null.
     */
    fun strongIfRangeValue(): String? {
        etag?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("W/", ignoreCase = true) }
            ?.let { return it }
        val lastModified = lastModifiedEpochMs ?: return null
        val responseDate = responseDateEpochMs ?: return null
        if (responseDate - lastModified < STRONG_LAST_MODIFIED_AGE_MS) return null
        return lastModifiedHttpDate?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun sameRepresentation(other: PlaybackRepresentationIdentity): Boolean {
        // Different keys, different sessions or two conflicting known lengths never match, even
        // when an identity is provisional.
        if (resourceKey != other.resourceKey || sessionIdentity != other.sessionIdentity) return false
        if (totalLength != null && other.totalLength != null && totalLength != other.totalLength) {
            return false
        }
        // A provisional identity matches once the basic checks pass, without comparing validators.
        if (provisional || other.provisional) return true

        fun strongEtag(value: String?): String? = value?.trim()
            ?.takeIf { it.isNotEmpty() && !it.startsWith("W/", ignoreCase = true) }
        val leftEtag = strongEtag(etag)
        val rightEtag = strongEtag(other.etag)
        // If only one side has a strong ETag, the identities do not match.
        if (leftEtag != null || rightEtag != null) return leftEtag == rightEtag

        val leftStrong = strongIfRangeValue()
        val rightStrong = other.strongIfRangeValue()
        if (leftStrong != null || rightStrong != null) return leftStrong == rightStrong

        // With no strong validator on either side, the identities match only when the lengths are
        // equal, including both being null.
        return totalLength == other.totalLength
    }

    private companion object {
        // Minimum gap between Last-Modified and the response date for the date to count as a strong validator.
        const val STRONG_LAST_MODIFIED_AGE_MS = 60_000L
    }
}
