/*
 * Supplies the localized minute texts that EpisodeCardMeta.format needs, as lambdas, so the
 * formatting code itself never touches Android Resources.
 */
package com.quanebex.visink.core.detail

import android.content.res.Resources
import com.quanebex.visink.R

data class EpisodeCardMetaCopy(
    val minutes: (Int) -> String,
    val remainingShort: (Int) -> String
) {
    companion object {
        fun from(resources: Resources): EpisodeCardMetaCopy {
            // Each lambda keeps the Resources reference and looks up strings at call time.
            // remainingShort nests the short minutes text inside the resume-remaining template.
            return EpisodeCardMetaCopy(
                minutes = { min ->
                    resources.getString(R.string.mine_duration_minutes, min)
                },
                remainingShort = { min ->
                    resources.getString(
                        R.string.mine_resume_remaining,
                        resources.getString(R.string.mine_duration_minutes_short, min)
                    )
                }
            )
        }
    }
}
