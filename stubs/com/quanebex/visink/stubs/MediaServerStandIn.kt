// Stands in for the Emby-style media server the app signs in to, browses, plays from and reports playback to.
package com.quanebex.visink.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/** One /Sessions/Playing[/Progress|/Stopped] call as the server received it. */
data class PlaybackReport(
    val event: String,
    val itemId: String?,
    val positionTicks: Long?,
    val isPaused: Boolean,
    val mediaSourceId: String?,
    val playSessionId: String?,
    val playMethod: String?,
    val body: String,
)

class MediaServerStandIn(
    val serverName: String = "VisInk Stand-in",
    val serverId: String = "standin-server-1",
    libraryFile: String = "media-library.json",
) : StandInServer() {
    private val stream = StandInFiles.bytes("sample.mp4")
    private val streamTag = digest("SHA-1", stream).take(16)
    private val streamModified = DateTimeFormatter.RFC_1123_DATE_TIME
        .format(Instant.ofEpochMilli(StandInFiles.file("sample.mp4").lastModified()).atZone(ZoneOffset.UTC))
    val library = MediaLibrary(
        serverId,
        JsonParser.parseString(StandInFiles.file(libraryFile).readText()).asJsonObject,
        stream.size.toLong(),
    )
    val userName get() = library.userName
    val password get() = library.password
    val userId get() = library.userId

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val reportLog = mutableListOf<PlaybackReport>()
    private val images = ConcurrentHashMap<String, ByteArray>()

    /** Playing reports in arrival order. */
    val reports: List<PlaybackReport> get() = synchronized(reportLog) { reportLog.toList() }
    fun clearReports() = synchronized(reportLog) { reportLog.clear() }

    /** A token as a sign-in would issue, for tests that start signed in. */
    fun issueToken(): String = UUID.randomUUID().toString().replace("-", "").also { tokens += it }
    fun revoke(token: String) { tokens -= token }
    fun revokeTokens() = tokens.clear()

    /** The user data the server holds for an item, as reads return it. */
    fun userData(itemId: String): JsonObject? = synchronized(library) { library[itemId]?.let(library::userDataJson) }

    override fun routedPath(path: String) = path.replace(Regex("^/emby(?=/|$)", RegexOption.IGNORE_CASE), "").trimEnd('/')

    private fun tokenOf(call: Call): String? = call.header("X-Emby-Token") ?: call.header("X-MediaBrowser-Token")
        ?: call.param("api_key") ?: call.param("ApiKey")
        ?: (call.header("X-Emby-Authorization") ?: call.header("Authorization"))
            ?.let { Regex("""Token="([^"]*)"""").find(it)?.groupValues?.get(1) }

    private fun authorize(call: Call) {
        if (tokenOf(call)?.takeIf { it in tokens } == null) throw HttpError(401, "Access token is invalid or expired.")
    }

    /** Routes that need a live token; their handlers see the library under its lock. */
    private fun api(method: String, pattern: String, handler: (Call) -> Unit) = route(method, pattern) { call ->
        authorize(call)
        synchronized(library) { handler(call) }
    }

    private fun requireUser(call: Call) {
        if (call.groups[0] != library.userId) throw HttpError(404, "User not found")
    }

    /** Request value from the query, else from the JSON body. */
    private fun Call.value(name: String): String? = param(name)
        ?: jsonBody?.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    private fun userJson() = obj(
        "Id" to library.userId, "Name" to library.userName, "ServerId" to serverId, "ServerName" to serverName,
        "HasPassword" to true, "HasConfiguredPassword" to true,
        "Policy" to obj("IsAdministrator" to false, "EnablePlaybackRemuxing" to true,
            "EnableVideoPlaybackTranscoding" to true, "EnableAudioPlaybackTranscoding" to true),
    )

    /**
     * Artwork is a solid-colour PNG taken from the item's image tag, sized 60x90 for Primary
     * images of movies, series, seasons and people and 160x90 otherwise, and cached per item, type
     * and index; query sizing parameters such as maxWidth are ignored, whereas Emby serves the
     * stored image scaled as requested.
     */
    private fun png(item: JsonObject, type: String, index: Int): ByteArray = images.getOrPut("${item.id}/$type/$index") {
        val tall = type.equals("Primary", true) && item.type in setOf("Movie", "Series", "Season", "Person")
        val (w, h) = if (tall) 60 to 90 else 160 to 90
        val rgb = library.imageTag(item.id, "$type$index").take(6).toInt(16)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(rgb); fillRect(0, 0, w, h); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun report(event: String) = route("POST", "/Sessions/Playing" + if (event == "Playing") "" else "/$event") { call ->
        authorize(call)
        val b = call.jsonBody ?: JsonObject()
        val position = b.num("PositionTicks")?.toLong()
        synchronized(reportLog) {
            reportLog += PlaybackReport(event, b.str("ItemId"), position, b.flag("IsPaused"), b.str("MediaSourceId"),
                b.str("PlaySessionId"), b.str("PlayMethod"), call.body)
        }
        synchronized(library) { library.recordPlayback(b.str("ItemId"), position, event == "Stopped") }
        call.empty()
    }

    init {
        route("GET", "/System/Info/Public") { call ->
            call.json(obj("ServerName" to serverName, "Id" to serverId, "Version" to "4.8.0.0", "LocalAddress" to baseUrl))
        }
        route("POST", "/Users/AuthenticateByName") { call ->
            val body = call.jsonBody ?: JsonObject()
            val name = body.str("Username").orEmpty()
            val pw = body.str("Pw") ?: body.str("Password")
            if (!name.equals(library.userName, true) || pw != library.password) {
                throw HttpError(401, "Invalid username or password entered.")
            }
            val token = issueToken()
            call.json(obj(
                "User" to userJson(), "AccessToken" to token, "ServerId" to serverId,
                "SessionInfo" to obj("Id" to token.take(12), "UserId" to library.userId, "UserName" to library.userName,
                    "ServerId" to serverId, "Client" to "VisInk"),
            ))
        }
        api("GET", "/Users/([^/]+)/Views") { call ->
            requireUser(call)
            call.json(library.page(library.libraries, call::param))
        }
        api("GET", "/Users/([^/]+)/Items/Resume") { call ->
            requireUser(call)
            call.json(library.page(library.resume(call::param), call::param))
        }
        api("GET", "/Users/([^/]+)/Items/Latest") { call ->
            requireUser(call)
            call.json(array(library.latest(call::param).map(library::itemJson)))
        }
        api("GET", "/Users/([^/]+)/Items/Recommendations") { call ->
            requireUser(call)
            call.json(library.recommendations(call::param))
        }
        api("GET", "/Users/([^/]+)/Items/([^/]+)") { call ->
            requireUser(call)
            call.json(library.itemJson(library.require(call.groups[1])))
        }
        api("GET", "/Users/([^/]+)/Items") { call ->
            requireUser(call)
            call.json(library.page(library.query(call::param), call::param))
        }
        api("GET", "/Users/([^/]+)") { call ->
            requireUser(call)
            call.json(userJson())
        }
        for (kind in listOf("FavoriteItems", "PlayedItems")) for (method in listOf("POST", "DELETE")) {
            api(method, "/Users/([^/]+)/$kind/([^/]+)") { call ->
                requireUser(call)
                val on = method == "POST"
                val id = call.groups[1]
                call.json(if (kind == "FavoriteItems") library.setFavorite(id, on) else library.setPlayed(id, on))
            }
        }
        api("GET", "/Items/Counts") { call -> call.json(library.counts(call::param)) }
        api("GET", "/Items/([^/]+)/Similar") { call ->
            val similar = library.similar(library.require(call.groups[0]))
            call.json(library.page(similar, call::param))
        }
        api("POST", "/Items/([^/]+)/PlaybackInfo") { call ->
            val item = library.require(call.groups[0])
            val session = UUID.randomUUID().toString().replace("-", "")
            val sources = if (!library.playable(item)) emptyList() else library.mediaSources(item, session) { call.value(it) }
                .filter { s -> call.value("MediaSourceId")?.let { it == s.str("Id") } ?: true }
            call.json(obj("MediaSources" to array(sources), "PlaySessionId" to session))
        }
        route("GET", "/Items/([^/]+)/Images/([^/]+)(?:/(\\d+))?") { call ->
            val (id, type, index) = call.groups
            val data = synchronized(library) {
                val item = library.require(id)
                val i = index.toIntOrNull() ?: 0
                if (!library.hasImage(item, type, i)) throw HttpError(404, "No $type image for $id")
                png(item, type, i)
            }
            call.bytes(data, "image/png")
        }
        api("GET", "/Shows/NextUp") { call -> call.json(library.page(library.nextUp(call::param), call::param)) }
        api("GET", "/Shows/([^/]+)/Seasons") { call ->
            library.require(call.groups[0])
            call.json(library.page(library.seasons(call.groups[0]), call::param))
        }
        api("GET", "/Shows/([^/]+)/Episodes") { call ->
            call.json(library.page(library.episodes(call.groups[0], call::param), call::param))
        }
        api("GET", "/Persons") { call -> call.json(library.page(library.persons(call::param), call::param)) }
        api("GET", "/Genres") { call -> call.json(library.page(library.facets("Genre", call::param), call::param) { it }) }
        api("GET", "/Studios") { call -> call.json(library.page(library.facets("Studio", call::param), call::param) { it }) }
        api("GET", "/Search/Hints") { call -> call.json(library.searchHints(call::param)) }
        report("Playing")
        report("Progress")
        report("Stopped")
        api("GET", "/MediaSegments/([^/]+)") { call ->
            val item = library.require(call.groups[0])
            val segments = library.segments(item).mapIndexed { i, s ->
                obj("Id" to "${item.id}-segment-$i", "ItemId" to item.id, "Type" to s.str("Type"),
                    "StartTicks" to s.num("StartTicks")?.toLong(), "EndTicks" to s.num("EndTicks")?.toLong())
            }
            call.json(obj("Items" to array(segments), "TotalRecordCount" to segments.size))
        }
        api("GET", "/Episode/([^/]+)/IntroTimestamps") { call ->
            val item = library.require(call.groups[0])
            val intro = library.segments(item).firstOrNull { it.str("Type").equals("Intro", true) }
                ?: throw HttpError(404, "No intro for ${item.id}")
            val start = (intro.num("StartTicks") ?: 0.0) / 1e7
            val end = (intro.num("EndTicks") ?: 0.0) / 1e7
            call.json(obj("EpisodeId" to item.id, "Valid" to true, "IntroStart" to start, "IntroEnd" to end,
                "ShowSkipPromptAt" to start, "HideSkipPromptAt" to end))
        }
        // Every playable item streams the same sample.mp4 bytes, and the container extension and
        // any transcoding parameters are ignored, whereas Emby serves or transcodes the item's own
        // media file.
        route("GET", "/Videos/([^/]+)/stream(?:\\.(\\w+))?") { call ->
            authorize(call)
            val item = synchronized(library) { library.require(call.groups[0]).takeIf(library::playable) }
                ?: throw HttpError(404, "${call.groups[0]} has no media")
            call.ranged(stream, "video/mp4", streamTag, streamModified)
        }
        // Any subtitle index the library knows returns one fixed three-second WebVTT cue naming
        // the item and language, whatever format extension was asked for, whereas Emby delivers
        // the item's actual subtitle track converted to the requested format.
        api("GET", "/Videos/([^/]+)/([^/]+)/Subtitles/(\\d+)(?:/\\d+)?/Stream\\.(\\w+)") { call ->
            val item = library.require(call.groups[0])
            val index = call.groups[2].toInt()
            val language = library.subtitleLanguage(item, index) ?: throw HttpError(404, "No subtitle $index")
            call.text("WEBVTT\n\n00:00:00.000 --> 00:00:03.000\n${item.str("Name")} [$language]\n", "text/vtt; charset=utf-8")
        }
    }

    companion object {
        /** A second, independent server (own name, id, tokens and user data) for tests that span servers. */
        fun second() = MediaServerStandIn("VisInk Stand-in Two", "standin-server-2")
    }
}
