/*
 * Formats the time as zero-padded 24-hour HH:mm, e.g. 21:05, using Locale.ROOT so the digits do
 * not change with locale.
 */
package com.quanebex.visink.ui.common

import com.quanebex.visink.core.navigation.WelcomeFlow
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 状态栏 24 小时时钟文本。 */
object StatusClockText {
    /**
     * The calendar passed in is changed, because its time is set to date.
     */
    fun text(date: Date = Date(), calendar: Calendar = Calendar.getInstance()): String {
        calendar.time = date
        return String.format(
            Locale.ROOT,
            "%02d:%02d",
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE)
        )
    }

    fun normalizeOverride(value: String?): String? =
        WelcomeFlow.normalizeClockOverride(value)
}
