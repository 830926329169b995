/*
 * Looks up an episode's series id through the activity's current detail services, reading cached
 * rather than fresh episode data.
 */
package com.quanebex.visink.ui.mine

import com.quanebex.visink.core.mine.MineEpisodeSeriesResolver
import java.util.concurrent.CancellationException

internal class MineSeriesIdResolver(
    private val activity: MineActivity,
) : MineEpisodeSeriesResolver {
    override suspend fun resolveSeriesId(episodeId: String): String? {
        // Cancellation is propagated; any other failure yields no series id.
        return try {
            // Gives null when detail services or episode details are absent, when the lookup
            // yields null, or when the series id is blank.
            activity.runtime.currentDetailServices()
                ?.episodeDetails
                ?.fetchEpisode(episodeId = episodeId, fresh = false)
                ?.seriesId
                ?.takeIf(String::isNotBlank)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
}
