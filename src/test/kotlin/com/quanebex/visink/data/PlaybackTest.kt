/*
 * Resolves a movie's playback through the signed-in runtime and checks the result three ways. The
 * stream URL must serve a byte range. The report coordinator's start, flush and stop calls must
 * reach media.server in order, with their positions. The playback runtime must find an intro and a
 * next-up episode. Every test relies on the @Before sign-in, because the runtime's service getters
 * are unwrapped with !! and would throw without a session.
 */
package com.quanebex.visink.data

import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.player.PlaybackSourceRoutes
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player's data paths: playback info as the screens resolve it, and the playing reports the player writes. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val media = MediaServerRule()

    /**
     * Asserting Success here fails the test before its body when sign-in breaks, instead of later
     * as a null service.
     */
    @Before
    fun signIn() = assertEquals(ProviderSessionAuthenticationResult.Success, media.signIn())

    /**
     * The command carries 18_000_000_000 resume ticks. At 10,000 ticks per millisecond that is
     * 1_800_000 ms, the 30 minutes the first test expects as startPositionMs.
     */
    private fun resolveOrbit(): PlaybackRequest = runBlocking {
        media.runtime.currentPlaybackServices()!!.resolver.resolve(
            PlaybackResolveCommand("movie-orbit", "Orbit of Ash", "Movie", null, 18_000_000_000L, PlaybackSourceRoutes.home("movie-orbit")),
        )
    }

    @Test
    fun playbackInfoGivesAStreamThatServesBytesFromTheResumePosition() {
        val request = resolveOrbit()
        assertEquals(30 * 60_000L, request.startPositionMs)
        assertNotNull(request.playSessionId)
        assertNotNull(request.mediaSourceId)
        val url = request.handoffStreamUrl()
        assertTrue(url, url.startsWith("${media.server.baseUrl}/Videos/movie-orbit/stream"))
        // The range bytes=0-99 asks for exactly 100 bytes, so the server must answer 206 Partial
        // Content with a 100-byte body. The resolver's headers are copied onto the call so the
        // stream is fetched as the player would fetch it.
        val call = Request.Builder().url(url).header("Range", "bytes=0-99")
            .apply { request.headers.forEach { (name, value) -> header(name, value) } }.build()
        OkHttpClient().newCall(call).execute().use { response ->
            assertEquals(206, response.code)
            assertEquals(100, response.body!!.bytes().size)
        }
    }

    @Test
    fun playingReportsReachTheServerWithTheirPositions() = runBlocking {
        val request = resolveOrbit()
        val coordinator = media.runtime.currentPlaybackRuntime()!!.makeSurfaceSession()
            .reportSessions.attach(request).coordinator
        // Positions go in as milliseconds and reach the server as ticks: 60_000, 70_000 and 80_000
        // ms become 600_000_000, 700_000_000 and 800_000_000.
        coordinator.start(60_000L)
        coordinator.flush(70_000L, isPaused = false)
        coordinator.stoppedNonBlocking(80_000L)
        // stoppedNonBlocking returns before its report is sent, so this waits up to 5 seconds,
        // checking every 20 ms, for a Stopped report before the list is read.
        val deadline = System.currentTimeMillis() + 5_000
        while (media.server.reports.none { it.event == "Stopped" } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val reports = media.server.reports
        assertEquals(listOf("Playing", "Progress", "Stopped"), reports.map { it.event })
        assertEquals(listOf(600_000_000L, 700_000_000L, 800_000_000L), reports.map { it.positionTicks })
        assertTrue(reports.all { it.itemId == "movie-orbit" && it.playSessionId == request.playSessionId })
        // The stored resume position must equal the Stopped report's position, not an earlier one.
        assertEquals(800_000_000L, media.server.userData("movie-orbit")!!.get("PlaybackPositionTicks").asLong)
    }

    @Test
    fun playerFindsTheIntroToSkipAndTheNextEpisode() = runBlocking {
        val player = media.runtime.currentPlaybackRuntime()!!
        val intro = player.fetchEnhancements("episode-tides-101").intro!!
        // Intro bounds are in milliseconds, here 30 s to 90 s.
        assertEquals(listOf(30_000L, 90_000L), listOf(intro.startMs, intro.endMs))
        assertEquals("episode-tides-102", player.fetchNextUp("series-tides")?.id)
    }
}
