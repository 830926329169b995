/*
 * Starts PlayerActivity the way item detail does, then checks what it sends the test media server
 * and shows on screen. play loads the saved playback preferences, builds a PlaybackResolveCommand
 * from them, resolves it through the signed-in session's resolver and wraps the result with
 * PlayerActivity.createIntent. It then sets the activity up, waiting for Media3 unless told not
 * to. Tests press keys, click controls and inspect the playback reports the server logs per item,
 * and every controller play creates is torn down after the test.
 */
package com.quanebex.visink.ui.player

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.quanebex.visink.MediaServerRule
import com.quanebex.visink.PlayerActivity
import com.quanebex.visink.R
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.player.PlaybackReturnRefresh
import com.quanebex.visink.core.player.PlaybackSourceRoutes
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The player's jobs, each started as item detail starts it, against the media-server stand-in (3 s sample stream). */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * The default library, with its 3 s sample stream.
     */
    @get:Rule val media = MediaServerRule()

    @Before
    fun signIn() = assertEquals(ProviderSessionAuthenticationResult.Success, media.signIn())

    /**
     * play adds each controller here; closePlayers reads the list after every test.
     */
    private val started = mutableListOf<ActivityController<PlayerActivity>>()

    /** Closes the players a test left open, so their players' events don't reach the next test's set-up. */
    @After
    fun closePlayers() = started.forEach { runCatching { it.pause().stop().destroy() } }

    /** Resolves the item as ItemDetail's launchPlayer does, then starts PlayerActivity.createIntent's intent. */
    private fun play(
        itemId: String, title: String, type: String = "Movie", seriesId: String? = null, resumeTicks: Long? = null,
        beforeStart: () -> Unit = {},
        ready: Boolean = true,
    ): PlayerActivity {
        // Preferences are read on every call, so a test that saves them first (seek step, intro
        // skipping) changes the command built here.
        val prefs = media.runtime.playbackPreferences.load()
        val command = PlaybackResolveCommand(
            itemId = itemId, title = title, itemType = type, seriesId = seriesId,
            resumeTicks = prefs.resumeTicksFor(resumeTicks), sourceRoute = PlaybackSourceRoutes.itemDetail(itemId),
            maxStreamingBitrate = prefs.bitrateCap.bitrate, forceTranscoding = !prefs.directPlayEnabled,
        )
        // currentPlaybackServices is dereferenced with !!, so the @Before sign-in must have
        // succeeded.
        val request = runBlocking { media.runtime.currentPlaybackServices()!!.resolver.resolve(command) }
        val intent = PlayerActivity.createIntent(RuntimeEnvironment.getApplication(), request)
        // beforeStart runs after the resolve but before the activity exists; the failure test
        // stops the server here, so the resolve succeeds and only the player's start meets a
        // stopped server.
        beforeStart()
        // The controller joins started before setup, so even a setup that throws is closed
        // afterwards. The wait accepts finishing as well as READY, so a player that closes itself
        // does not stall it.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).also { started += it }.setup().get().also { player ->
            if (ready) waitUntil("the player") { player.exo()?.playbackState == Player.STATE_READY || player.isFinishing }
        }
    }

    private fun PlayerActivity.exo() = findViewById<PlayerView>(R.id.player_view).player
    private fun PlayerActivity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    /**
     * The labels of the open panel's rows, top to bottom.
     */
    private fun PlayerActivity.rows(): List<String> = findViewById<LinearLayout>(R.id.player_panel_rows).let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.player_panel_row_label).text.toString() }
    }
    private fun PlayerActivity.press(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
    /**
     * The reports the server received for one item, in arrival order.
     */
    private fun events(itemId: String) = media.server.reports.filter { it.itemId == itemId }

    @Test
    fun playbackInfoIsAskedAndMedia3IsGivenTheStream() {
        val player = play("movie-paper", "Paper Moons")
        assertTrue(media.server.requests.any { it.startsWith("POST /Items/movie-paper/PlaybackInfo") })
        val uri = player.exo()!!.currentMediaItem!!.localConfiguration!!.uri
        // Only the path is compared, so the server's host and any query parameters do not matter.
        assertEquals("/Videos/movie-paper/stream.mp4", uri.path)
        assertTrue(media.server.requests.any { it.startsWith("GET /Videos/movie-paper/stream") })
        assertEquals("Paper Moons", player.findViewById<TextView>(R.id.player_title).text.toString())
    }

    @Test
    fun theServerGetsStartProgressAndStopReports() {
        val player = play("movie-paper", "Paper Moons")
        waitUntil("start") { events("movie-paper").any { it.event == "Playing" } }
        // Pausing is expected to send a Progress report marked paused.
        player.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        waitUntil("progress") { events("movie-paper").any { it.event == "Progress" && it.isPaused } }
        player.press(KeyEvent.KEYCODE_BACK)
        player.press(KeyEvent.KEYCODE_BACK)
        waitUntil("stop") { events("movie-paper").any { it.event == "Stopped" } }
        assertEquals(listOf("Playing", "Progress", "Stopped"), events("movie-paper").map { it.event })
        // Destructuring relies on the assertion above having shown exactly three reports.
        val (start, progress, stop) = events("movie-paper")
        assertEquals(0L, start.positionTicks)
        // The stop report repeats the paused position, since nothing played after the pause.
        assertTrue(progress.isPaused && stop.positionTicks == progress.positionTicks)
    }

    @Test
    fun playbackStartsAtTheResumePoint() {
        // Positions are in ticks, 10,000 per millisecond, as the skip test's conversion shows, so
        // 18,000,000,000 ticks is 1,800 s; the Playing report must start there.
        play("movie-orbit", "Orbit of Ash", resumeTicks = 18_000_000_000L)
        waitUntil("start") { events("movie-orbit").any { it.event == "Playing" } }
        assertEquals(18_000_000_000L, events("movie-orbit").first().positionTicks)
    }

    @Test
    fun pauseAndSeekByTheSetStep() {
        // A 30,000 ms step is 300,000,000 ticks, the offset the seek report is expected to add.
        media.runtime.playbackPreferences.save(media.runtime.playbackPreferences.load().copy(seekStepMs = 30_000L))
        val player = play("movie-paper", "Paper Moons")
        waitUntil("start") { events("movie-paper").any { it.event == "Playing" } }
        player.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(player.exo()!!.playWhenReady)
        // The 3 s stream ends before the step; the seek's own report carries the target.
        waitUntil("pause report") { events("movie-paper").any { it.event == "Progress" && it.isPaused } }
        val pausedAt = events("movie-paper").last().positionTicks!!
        player.click(R.id.player_seek_forward)
        // For example, a pause at 20,000,000 ticks makes the expected seek report carry
        // 320,000,000.
        waitUntil("seek report") { events("movie-paper").any { it.event == "Progress" && it.positionTicks == pausedAt + 300_000_000L } }
    }

    @Test
    fun trackPanelsListTheItemsTracksAndAChoiceTakesEffect() {
        val player = play("episode-tides-201", "Low Water", "Episode", "series-tides")
        player.click(R.id.player_button_audio)
        // The episode has one audio track; the subtitle panel puts an Off row ahead of its two
        // text tracks.
        assertEquals(listOf("English AAC mono (Default)"), player.rows())
        player.press(KeyEvent.KEYCODE_BACK)
        player.click(R.id.player_button_subtitle)
        assertEquals(listOf("Off", "English (VTT)", "Chinese (VTT)"), player.rows())
        // Row 1 is English (VTT).
        player.findViewById<LinearLayout>(R.id.player_panel_rows).getChildAt(1).performClick()
        // PlaybackSubtitleDeliveryPolicy's hidden tokens class every codec as burn-in: the choice is a server rebuild.
        waitUntil("subtitle resolve") { media.server.requests.any { "PlaybackInfo" in it && "SubtitleStreamIndex=2" in it } }
        // A second Playing report marks the rebuilt stream starting.
        waitUntil("the new stream") { events("episode-tides-201").count { it.event == "Playing" } == 2 }
        player.click(R.id.player_button_subtitle)
        val rows = player.findViewById<LinearLayout>(R.id.player_panel_rows)
        // Only the chosen English row shows Selected; Off and Chinese show no value.
        assertEquals(listOf("", "Selected", ""), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.player_panel_row_value).text.toString() })
        assertEquals("Transcode", player.findViewById<TextView>(R.id.player_stream_badge).text.toString())
    }

    @Test
    fun mediaInfoOverlayShowsTheItem() {
        val player = play("movie-paper", "Paper Moons")
        player.click(R.id.player_button_info)
        val overlay = player.findViewById<View>(R.id.player_media_info_overlay)
        assertTrue(overlay.visibility == View.VISIBLE)
        assertEquals("Paper Moons", overlay.findViewById<TextView>(R.id.player_media_info_title).text.toString())
        assertEquals("movie-paper.mp4", overlay.findViewById<TextView>(R.id.player_media_info_path).text.toString())
        player.press(KeyEvent.KEYCODE_BACK)
        assertFalse(overlay.visibility == View.VISIBLE)
    }

    @Test
    fun nextUpPlaysTheFollowingEpisode() {
        val player = play("episode-tides-101", "The Quiet Harbor", "Episode", "series-tides")
        // A forward seek on the short episode is expected to raise the next-up card naming the
        // following episode.
        player.click(R.id.player_seek_forward)
        waitUntil("next-up card") { player.findViewById<View>(R.id.player_nextup_card).visibility == View.VISIBLE }
        assertEquals("Salt and Iron", player.findViewById<TextView>(R.id.player_nextup_title).text.toString())
        player.click(R.id.player_nextup_play)
        waitUntil("next episode") { events("episode-tides-102").any { it.event == "Playing" } }
    }

    @Test
    fun skipPillSeeksPastTheIntro() {
        // Automatic intro skipping is off, so the skip must come from the pill.
        media.runtime.playbackPreferences.save(media.runtime.playbackPreferences.load().copy(skipIntro = false))
        val player = play("episode-tides-101", "The Quiet Harbor", "Episode", "series-tides")
        // The pill can appear only after the segments request has gone out.
        waitUntil("segments") { media.server.requests.any { it.startsWith("GET /MediaSegments/episode-tides-101") } }
        val pill = player.findViewById<TextView>(R.id.player_skip_pill)
        // The server's intro (30-90 s) lies past the 3 s stand-in stream; a marked intro end takes its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Two seconds in, the server's own intro has not been reached, so no pill shows.
        assertEquals(View.GONE, pill.visibility)
        player.click(R.id.player_button_settings)
        // Row 3 of the settings panel marks the current position as the intro end.
        assertEquals("Mark intro end here", player.rows()[3])
        player.findViewById<LinearLayout>(R.id.player_panel_rows).getChildAt(3).performClick()
        // Seeking back puts playback before the marked end, where the pill must show within 600 ms
        // of idling.
        player.click(R.id.player_seek_backward)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(View.VISIBLE, pill.visibility)
        assertEquals("Skip intro", pill.text.toString())
        pill.performClick()
        val introEnd = player.exo()!!.currentPosition
        // The marked end lies at least 2 s in, after the idle; the skip report carries it in
        // ticks, so 2,000 ms would be 20,000,000.
        assertTrue(introEnd >= 2_000L)
        waitUntil("skip report") { events("episode-tides-101").any { it.event == "Progress" && it.positionTicks == introEnd * 10_000 } }
    }

    @Test
    fun aFailedStartShowsTheErrorWithRetry() {
        // ready is false because a player whose server is down never reaches READY.
        val player = play("movie-paper", "Paper Moons", beforeStart = { media.server.stop() }, ready = false)
        val panel = player.findViewById<View>(R.id.player_error_panel)
        // Each poll also advances the main looper by one second, so delayed work posted there can
        // run.
        waitUntil("error", 30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); panel.visibility == View.VISIBLE }
        assertEquals("Playback failed (Network)", player.findViewById<TextView>(R.id.player_error_message).text.toString())
        // The error panel gives Retry focus, so a remote can press it at once.
        assertTrue(player.findViewById<View>(R.id.player_error_retry).isFocused)
        // Retry asks the (still stopped) server again, which fails again into the same panel.
        player.click(R.id.player_error_retry)
        waitUntil("error again") { panel.visibility == View.VISIBLE }
        // A failed retry leaves the player open instead of finishing.
        assertFalse(player.isFinishing)
    }

    @Test
    fun leavingReturnsProgressToTheCaller() {
        val player = play("movie-paper", "Paper Moons")
        // Two Back presses are sent before the activity is expected to be finishing.
        player.press(KeyEvent.KEYCODE_BACK)
        player.press(KeyEvent.KEYCODE_BACK)
        assertTrue(player.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
        // The result carries the flag telling the caller that progress may have changed.
        assertTrue(shadowOf(player).resultIntent.getBooleanExtra(PlaybackReturnRefresh.EXTRA_PROGRESS_MAY_HAVE_CHANGED, false))
    }
}
