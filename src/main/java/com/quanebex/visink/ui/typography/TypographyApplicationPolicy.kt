package com.quanebex.visink.ui.typography

/**
 * Decides when a typography engine state must be reapplied.
 */
object TypographyApplicationPolicy {
    /**
     * The top byte of an Android resource id is its package. A zero there means the id is not a
     * resource id.
     */
    private const val RESOURCE_PACKAGE_SHIFT = 24

    /**
     * Reapply when nothing was applied yet, when the generation or id changed, or when the text
     * size was changed from outside.
     */
    fun shouldApply(
        appliedGeneration: Int?,
        currentGeneration: Int,
        appliedId: Int?,
        currentId: Int,
        externalTextSizeChanged: Boolean,
    ): Boolean = appliedGeneration == null ||
        appliedGeneration != currentGeneration ||
        appliedId == null ||
        appliedId != currentId ||
        externalTextSizeChanged

    /** Skips View.NO_ID and ids without a resource package byte. */
    fun shouldResolveResourceName(id: Int): Boolean =
        id != -1 && (id ushr RESOURCE_PACKAGE_SHIFT) != 0
}
