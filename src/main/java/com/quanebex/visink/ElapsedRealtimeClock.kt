/*
 * Supplies milliseconds since boot from SystemClock as a plain Long-returning function.
 */
package com.quanebex.visink

import android.os.SystemClock

internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
