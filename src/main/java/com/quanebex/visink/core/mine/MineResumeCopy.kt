/*
 * Bundles the resume status texts that MineResumeFormatting compares and combines, so that code
 * needs no Resources of its own. The fixed texts are read once in from. The parameterised texts
 * are lambdas that call getString with the number or duration text each time they run.
 */
package com.quanebex.visink.core.mine

import android.content.res.Resources
import com.quanebex.visink.R

data class MineResumeCopy(
    val pending: String,
    val watchedPercent: (Int) -> String,
    val endingSoon: String,
    val minutes: (Int) -> String,
    val remaining: (String) -> String,
) {
    companion object {
        /**
         * The lambdas capture resources, so the returned copy keeps that object referenced for as
         * long as the copy lives.
         */
        fun from(resources: Resources): MineResumeCopy {
            return MineResumeCopy(
                pending = resources.getString(R.string.mine_resume_pending),
                watchedPercent = { percent ->
                    resources.getString(R.string.mine_resume_watched_percent, percent)
                },
                endingSoon = resources.getString(R.string.mine_resume_ending_soon),
                minutes = { remainingMinutes ->
                    resources.getString(R.string.mine_duration_minutes, remainingMinutes)
                },
                remaining = { durationText ->
                    resources.getString(R.string.mine_resume_remaining, durationText)
                },
            )
        }
    }
}
