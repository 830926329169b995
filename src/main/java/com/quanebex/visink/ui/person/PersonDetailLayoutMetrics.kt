package com.quanebex.visink.ui.person

import kotlin.math.max

/**
 * Vertical layout of the person page in source units (1920x1080 canvas, 2 per dp), matching
 * activity_person_detail and item_person_film_card: with the 210dp header the filmography starts
 * at 688, and each credit row takes a 220dp card plus a 12dp gap.
 */
internal object PersonDetailLayoutMetrics {
    private const val HEADER_TO_FILMOGRAPHY_GAP = 100f
    private const val SECTION_CHROME = 160f
    private const val MESSAGE_HEIGHT = 80f
    private const val ROW_PITCH = 464
    private const val COLUMNS = 6
    private const val BOTTOM_PADDING = 96f
    private const val VIEWPORT_HEIGHT = 1080f

    fun filmographyOriginYFromHeaderBottom(headerBottomSourceY: Float, interfaceScale: Float): Float =
        headerBottomSourceY + HEADER_TO_FILMOGRAPHY_GAP * interfaceScale

    /** Never shorter than the viewport, so the backdrop layers always fill the screen. */
    fun contentHeight(
        visibleCreditCount: Int,
        filmographyOriginSourceY: Int,
        filmographyShowsMessage: Boolean,
        interfaceScale: Float,
    ): Float {
        val chrome = (SECTION_CHROME + if (filmographyShowsMessage) MESSAGE_HEIGHT else 0f) * interfaceScale
        return max(VIEWPORT_HEIGHT, filmographyOriginSourceY + chrome + filmographyGridHeight(visibleCreditCount) + BOTTOM_PADDING)
    }

    /** Whole rows of six: 7 credits take two rows. */
    fun filmographyGridHeight(count: Int): Float =
        if (count <= 0) 0f else ((count + COLUMNS - 1) / COLUMNS * ROW_PITCH).toFloat()

    /** [baseY] is the scroll for row 1; each later row adds one row pitch. */
    fun filmographyPinScrollSourceY(row: Int, baseY: Int): Int = baseY + (row - 1) * ROW_PITCH
}
