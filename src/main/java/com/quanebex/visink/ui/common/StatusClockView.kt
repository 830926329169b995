/*
 * Displays either an override string or the clock text from StatusClockText, and keeps the clock
 * current only while attached and not overridden. A main-thread tick rescheduled at each minute
 * boundary and a receiver for time and time-zone broadcasts drive the refresh. Attaching,
 * detaching and setOverrideText all go through syncSystemClockListener, which starts or stops both
 * together.
 */
package com.quanebex.visink.ui.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import java.util.Calendar
import kotlin.ranges.coerceAtLeast

class StatusClockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Renders, then re-posts itself for the next minute boundary, so one post starts a chain that
     * runs until removeCallbacks.
     */
    private val minuteTick = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, millisUntilNextMinute())
        }
    }
    private val timeChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A clock or zone change makes the queued delay wrong, so the pending tick is dropped
            // and rerun now to render and reschedule from the new time.
            handler.removeCallbacks(minuteTick)
            minuteTick.run()
        }
    }

    private var overrideText: String? = null
    private var listeningToSystemClock = false

    fun setOverrideText(text: String?) {
        overrideText = StatusClockText.normalizeOverride(text)
        render()
        syncSystemClockListener()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        render()
        syncSystemClockListener()
    }

    override fun onDetachedFromWindow() {
        unregisterSystemClockListener()
        super.onDetachedFromWindow()
    }

    private fun render() {
        text = overrideText ?: StatusClockText.text()
    }

    private fun syncSystemClockListener() {
        if (!isAttachedToWindow || overrideText != null) {
            unregisterSystemClockListener()
            return
        }
        // Guards against registering the receiver twice and starting a second tick chain.
        if (listeningToSystemClock) return

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        ContextCompat.registerReceiver(
            context,
            timeChangeReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        handler.post(minuteTick)
        listeningToSystemClock = true
    }

    private fun unregisterSystemClockListener() {
        // Removed even when not listening, so no stray tick survives.
        handler.removeCallbacks(minuteTick)
        if (!listeningToSystemClock) return
        // Any failure to unregister is ignored, so the flag is still cleared.
        runCatching { context.unregisterReceiver(timeChangeReceiver) }
        listeningToSystemClock = false
    }

    private fun millisUntilNextMinute(): Long {
        val calendar = Calendar.getInstance()
        val millisIntoMinute = calendar.get(Calendar.SECOND) * MILLIS_PER_SECOND +
            calendar.get(Calendar.MILLISECOND)
        // At 10:15:42.300 this gives 60000 - 42300 = 17700 ms; at 10:15:59.900 the 100 ms left is
        // raised to 250 ms.
        return (MILLIS_PER_MINUTE - millisIntoMinute).coerceAtLeast(MIN_TICK_DELAY_MS)
    }

    private companion object {
        const val MILLIS_PER_SECOND = 1_000L
        const val MILLIS_PER_MINUTE = 60_000L
        const val MIN_TICK_DELAY_MS = 250L
    }
}
