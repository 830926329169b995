// Stands in for the media server's library database: items, people, user data, the item queries and the item JSON.
package com.quanebex.visink.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.Instant

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.num(key: String): Double? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
internal fun JsonObject.flag(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
internal fun JsonObject.strings(key: String): List<String> = getAsJsonArray(key)?.map { it.asString }.orEmpty()
internal fun JsonObject.objects(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject }.orEmpty()
internal val JsonObject.id: String get() = str("Id")!!
internal val JsonObject.type: String get() = str("Type")!!
private val JsonObject.userData: JsonObject get() = getAsJsonObject("UserData")

internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    pairs.forEach { (k, v) ->
        when (v) {
            null -> Unit
            is JsonElement -> add(k, v)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            else -> addProperty(k, v.toString())
        }
    }
}

internal fun array(items: Iterable<Any>) = JsonArray().apply {
    items.forEach { if (it is JsonElement) add(it) else add(JsonPrimitive(it.toString())) }
}

/** Comma- or pipe-separated query value as a list. */
internal fun list(value: String?): List<String> = value?.split(',', '|')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

internal fun String?.isTrue() = this.equals("true", ignoreCase = true)
internal fun String?.isFalse() = this.equals("false", ignoreCase = true)

class MediaLibrary(private val serverId: String, source: JsonObject, private val streamSize: Long) {
    private val user = source.getAsJsonObject("User")
    val userId = user.str("Id")!!
    val userName = user.str("Name")!!
    val password = user.str("Password")!!
    private val all = LinkedHashMap<String, JsonObject>()

    init {
        fun put(e: JsonElement, type: String?) {
            val o = e.asJsonObject.deepCopy()
            type?.let { o.addProperty("Type", it) }
            if (!o.has("UserData")) o.add("UserData", JsonObject())
            all[o.id] = o
        }
        source.getAsJsonArray("Libraries").forEach { put(it, "CollectionFolder") }
        source.getAsJsonArray("People").forEach { put(it, "Person") }
        source.getAsJsonArray("Items").forEach { put(it, null) }
    }

    operator fun get(id: String): JsonObject? = all[id]
    fun require(id: String): JsonObject = all[id] ?: throw HttpError(404, "Item $id not found")

    val libraries get() = all.values.filter { it.type == "CollectionFolder" }
    private val media get() = all.values.filter { it.type != "CollectionFolder" && it.type != "Person" }
    private val persons get() = all.values.filter { it.type == "Person" }

    private fun children(id: String) = all.values.filter { it.str("ParentId") == id }
    private fun descendants(id: String): List<JsonObject> = children(id).flatMap { listOf(it) + descendants(it.id) }
    private fun parent(item: JsonObject) = item.str("ParentId")?.let(all::get)
    fun series(item: JsonObject): JsonObject? = when (item.type) {
        "Series" -> item
        "Season" -> parent(item)
        "Episode" -> parent(item)?.let(::parent)
        else -> null
    }

    private fun seasonNumber(episode: JsonObject) = parent(episode)?.num("IndexNumber")?.toInt()
    private fun episodesUnder(item: JsonObject) = descendants(item.id).filter { it.type == "Episode" }
        .sortedWith(compareBy({ seasonNumber(it) }, { it.num("IndexNumber") }))

    fun playable(item: JsonObject) = item.type == "Movie" || item.type == "Episode"
    private fun favorite(item: JsonObject) = item.userData.flag("IsFavorite")
    private fun position(item: JsonObject) = item.userData.num("PlaybackPositionTicks")?.toLong() ?: 0L
    private fun played(item: JsonObject): Boolean =
        if (playable(item)) item.userData.flag("Played") else episodesUnder(item).let { it.isNotEmpty() && it.all(::played) }
    private fun resumable(item: JsonObject) = playable(item) && position(item) > 0 && !played(item)
    private fun lastPlayed(item: JsonObject): String? =
        (listOf(item) + descendants(item.id)).mapNotNull { it.userData.str("LastPlayedDate") }.maxOrNull()

    private fun sortName(item: JsonObject) =
        item.str("Name").orEmpty().lowercase().replace(Regex("^(the|a|an) "), "")
    private fun slug(name: String) = name.lowercase().replace(Regex("[^a-z0-9]+"), "-")
    fun genreId(name: String) = "genre-${slug(name)}"
    fun studioId(name: String) = "studio-${slug(name)}"

    // ---- images

    private fun imageTypes(item: JsonObject) =
        if (item.type == "Movie" || item.type == "Series") listOf("Primary", "Backdrop", "Thumb", "Logo") else listOf("Primary")

    fun imageTag(id: String, type: String) = digest("MD5", "$serverId/$id/$type".toByteArray()).take(16)

    fun hasImage(item: JsonObject, type: String, index: Int): Boolean = when {
        type.equals("Chapter", true) -> index < item.objects("Chapters").size
        else -> imageTypes(item).any { it.equals(type, true) } && (index == 0 || !type.equals("Backdrop", true))
    }

    // ---- JSON

    fun userDataJson(item: JsonObject): JsonObject = item.userData.deepCopy().apply {
        addProperty("Key", item.id)
        addProperty("ItemId", item.id)
        addProperty("IsFavorite", favorite(item))
        addProperty("Played", played(item))
        if (playable(item)) {
            val runtime = item.num("RunTimeTicks") ?: 0.0
            addProperty("PlaybackPositionTicks", position(item))
            addProperty("PlayCount", item.userData.num("PlayCount")?.toInt() ?: 0)
            if (position(item) > 0 && runtime > 0) addProperty("PlayedPercentage", position(item) * 100.0 / runtime)
        } else if (item.type == "Series" || item.type == "Season") {
            addProperty("UnplayedItemCount", episodesUnder(item).count { !played(it) })
        }
    }

    private val internalKeys = setOf("People", "Studios", "Chapters", "Segments", "Subtitles", "Audio", "Versions", "UserData")

    fun itemJson(item: JsonObject): JsonObject {
        val id = item.id
        val o = JsonObject()
        item.entrySet().forEach { (k, v) -> if (k !in internalKeys) o.add(k, v.deepCopy()) }
        o.addProperty("ServerId", serverId)
        o.addProperty("SortName", sortName(item))
        o.addProperty("IsFolder", item.type in setOf("CollectionFolder", "Series", "Season"))
        if (playable(item)) o.addProperty("MediaType", "Video")
        series(item)?.takeIf { it !== item }?.let { s ->
            o.addProperty("SeriesId", s.id)
            o.addProperty("SeriesName", s.str("Name"))
            o.addProperty("SeriesPrimaryImageTag", imageTag(s.id, "Primary"))
            o.addProperty("ParentBackdropItemId", s.id)
            o.add("ParentBackdropImageTags", array(listOf(imageTag(s.id, "Backdrop"))))
            o.addProperty("ParentLogoItemId", s.id)
            o.addProperty("ParentLogoImageTag", imageTag(s.id, "Logo"))
        }
        if (item.type == "Episode") parent(item)?.let { season ->
            o.addProperty("SeasonId", season.id)
            o.addProperty("SeasonName", season.str("Name"))
            season.num("IndexNumber")?.let { o.addProperty("ParentIndexNumber", it.toInt()) }
        }
        if (item.type in setOf("Series", "Season", "CollectionFolder")) {
            o.addProperty("ChildCount", children(id).size)
            o.addProperty("RecursiveItemCount", descendants(id).count(::playable).takeIf { item.type != "CollectionFolder" } ?: children(id).size)
        }
        if (item.has("Genres")) o.add("GenreItems", array(item.strings("Genres").map { obj("Id" to genreId(it), "Name" to it) }))
        if (item.has("Studios")) o.add("Studios", array(item.strings("Studios").map { obj("Id" to studioId(it), "Name" to it) }))
        if (item.has("People")) o.add("People", array(item.objects("People").map { p ->
            val pid = p.id
            obj("Id" to pid, "Name" to all[pid]?.str("Name"), "Role" to p.str("Role"), "Type" to p.str("Type"),
                "PrimaryImageTag" to imageTag(pid, "Primary"))
        }))
        if (item.has("Chapters")) o.add("Chapters", array(item.objects("Chapters").mapIndexed { i, c ->
            obj("Name" to c.str("Name"), "StartPositionTicks" to c.num("StartPositionTicks")?.toLong(), "ImageTag" to imageTag(id, "Chapter$i"))
        }))
        val types = imageTypes(item)
        o.add("ImageTags", obj(*types.filter { it != "Backdrop" }.map { it to imageTag(id, it) }.toTypedArray()))
        o.addProperty("PrimaryImageTag", imageTag(id, "Primary"))
        o.add("BackdropImageTags", array(types.filter { it == "Backdrop" }.map { imageTag(id, it) }))
        o.add("UserData", userDataJson(item))
        if (playable(item)) {
            val sources = mediaSources(item) { null }
            o.add("MediaSources", array(sources))
            o.add("MediaStreams", sources[0].getAsJsonArray("MediaStreams").deepCopy())
        }
        return o
    }

    // ---- playback: every playable item streams stubs/sample.mp4 (H.264 160x90 10 fps + AAC mono, 3 s)

    /** Audio languages ("Audio", default one English track) take indexes from 1, subtitles follow them. */
    private fun audioLanguages(item: JsonObject) = item.strings("Audio").ifEmpty { listOf("eng") }
    fun subtitleIndexes(item: JsonObject) = item.strings("Subtitles").indices.map { it + 1 + audioLanguages(item).size }
    fun subtitleLanguage(item: JsonObject, index: Int) = item.strings("Subtitles").getOrNull(index - 1 - audioLanguages(item).size)

    private fun mediaStreams(item: JsonObject): JsonArray {
        val video = obj("Index" to 0, "Type" to "Video", "Codec" to "h264", "Profile" to "High", "Level" to 10.0,
            "Width" to 160, "Height" to 90, "AspectRatio" to "16:9", "AverageFrameRate" to 10.0, "RealFrameRate" to 10.0,
            "BitRate" to 18898, "BitDepth" to 8, "PixelFormat" to "yuv420p", "VideoRange" to "SDR", "IsInterlaced" to false,
            "IsDefault" to true, "IsForced" to false, "IsExternal" to false, "DisplayTitle" to "160x90 H264 SDR")
        val audio = audioLanguages(item).mapIndexed { i, lang ->
            obj("Index" to i + 1, "Type" to "Audio", "Codec" to "aac", "Profile" to "LC", "Language" to lang,
                "Channels" to 1, "ChannelLayout" to "mono", "SampleRate" to 44100, "BitRate" to 32532, "IsDefault" to (i == 0),
                "IsForced" to false, "IsExternal" to false,
                "DisplayTitle" to "${if (lang == "eng") "English" else lang.uppercase()} AAC mono${if (i == 0) " (Default)" else ""}")
        }
        val subtitles = subtitleIndexes(item).map { index ->
            val lang = subtitleLanguage(item, index)
            // Any subtitle language other than eng is titled Chinese in this stub, whereas a real
            // media server titles a subtitle stream from its own language.
            obj("Index" to index, "Type" to "Subtitle", "Codec" to "vtt", "Language" to lang, "IsDefault" to false,
                "IsForced" to false, "IsExternal" to true, "IsTextSubtitleStream" to true, "DeliveryMethod" to "External",
                "DisplayTitle" to "${if (lang == "eng") "English" else "Chinese"} (VTT)",
                "DeliveryUrl" to "Videos/${item.id}/mediasource_${item.id}/Subtitles/$index/Stream.vtt")
        }
        return array(listOf(video) + audio + subtitles)
    }

    /** The media sources of [item]: one, or one per name in its "Versions" (ids after the first get "-2", "-3", …). */
    fun mediaSources(item: JsonObject, playSessionId: String? = null, p: (String) -> String?): List<JsonObject> =
        item.strings("Versions").ifEmpty { listOf(null) }.mapIndexed { i, name -> mediaSource(item, playSessionId, i, name, p) }

    /** One media source for [item]; [p] gives the PlaybackInfo request values (query, then body). */
    private fun mediaSource(item: JsonObject, playSessionId: String?, version: Int, name: String?, p: (String) -> String?): JsonObject {
        val id = item.id
        val sourceId = "mediasource_$id" + if (version > 0) "-${version + 1}" else ""
        val directPlay = !p("EnableDirectPlay").isFalse()
        val directStream = !p("EnableDirectStream").isFalse()
        val transcoding = !p("EnableTranscoding").isFalse()
        val source = obj("Id" to sourceId, "Name" to (name ?: item.str("Name")), "Path" to "/media/$id.mp4", "Protocol" to "File",
            "Type" to "Default", "Container" to "mp4", "Size" to streamSize, "Bitrate" to streamSize * 8 / 3,
            "RunTimeTicks" to item.num("RunTimeTicks")?.toLong(), "Width" to 160, "Height" to 90, "VideoRange" to "SDR",
            "VideoCodec" to "h264", "AudioCodec" to "aac", "IsRemote" to false,
            "SupportsDirectPlay" to directPlay, "SupportsDirectStream" to directStream, "SupportsTranscoding" to transcoding,
            "DefaultAudioStreamIndex" to (p("AudioStreamIndex")?.toIntOrNull() ?: 1),
            "DefaultSubtitleStreamIndex" to (p("SubtitleStreamIndex")?.toIntOrNull() ?: -1),
            "MediaStreams" to mediaStreams(item))
        if (directStream) source.addProperty("DirectStreamUrl", "Videos/$id/stream.mp4?Static=true&MediaSourceId=$sourceId")
        if (!directPlay && !directStream && transcoding) {
            val burnIn = p("SubtitleMethod").equals("Encode", true) && p("SubtitleStreamIndex") != null
            source.addProperty("TranscodingUrl", "Videos/$id/stream.mp4?MediaSourceId=$sourceId" +
                "&PlaySessionId=${playSessionId.orEmpty()}&VideoCodec=h264&AudioCodec=aac&TranscodingContainer=mp4" +
                "&AllowVideoStreamCopy=${!p("AllowVideoStreamCopy").isFalse()}&AllowAudioStreamCopy=${!p("AllowAudioStreamCopy").isFalse()}" +
                (if (burnIn) "&SubtitleMethod=Encode&SubtitleStreamIndex=${p("SubtitleStreamIndex")}" else ""))
            source.addProperty("TranscodingContainer", "mp4")
            source.addProperty("TranscodingSubProtocol", "http")
            source.addProperty("TranscodingVideoCodec", "h264")
            source.addProperty("TranscodingAudioCodec", "aac")
        }
        return source
    }

    fun segments(item: JsonObject) = item.objects("Segments")

    // ---- queries

    fun query(p: (String) -> String?): List<JsonObject> {
        val recursive = p("Recursive").isTrue()
        val parentId = p("ParentId")
        var items = when {
            p("Ids") != null -> list(p("Ids")).mapNotNull(all::get)
            parentId != null -> if (recursive) descendants(parentId) else children(parentId)
            recursive -> media
            else -> media.filter { parent(it)?.type == "CollectionFolder" }
        }
        fun keep(test: (JsonObject) -> Boolean) { items = items.filter(test) }
        list(p("IncludeItemTypes")).takeIf { it.isNotEmpty() }?.let { t -> keep { i -> t.any { it.equals(i.type, true) } } }
        list(p("ExcludeItemTypes")).let { t -> keep { i -> t.none { it.equals(i.type, true) } } }
        if (list(p("MediaTypes")).any { it.equals("Video", true) }) keep(::playable)
        p("SearchTerm")?.let { term -> keep { it.str("Name").orEmpty().contains(term, true) } }
        p("NameStartsWith")?.let { term -> keep { sortName(it).startsWith(term, true) } }
        list(p("PersonIds")).takeIf { it.isNotEmpty() }?.let { ids -> keep { i -> i.objects("People").any { it.id in ids } } }
        list(p("Genres")).takeIf { it.isNotEmpty() }?.let { g -> keep { i -> i.strings("Genres").any { n -> g.any { it.equals(n, true) } } } }
        list(p("GenreIds")).takeIf { it.isNotEmpty() }?.let { g -> keep { i -> i.strings("Genres").any { genreId(it) in g } } }
        list(p("Studios")).takeIf { it.isNotEmpty() }?.let { s -> keep { i -> i.strings("Studios").any { n -> s.any { it.equals(n, true) } } } }
        list(p("StudioIds")).takeIf { it.isNotEmpty() }?.let { s -> keep { i -> i.strings("Studios").any { studioId(it) in s } } }
        list(p("Years")).takeIf { it.isNotEmpty() }?.let { y -> keep { i -> i.num("ProductionYear")?.toInt()?.toString() in y } }
        p("IsFavorite")?.let { v -> keep { favorite(it) == v.isTrue() } }
        p("IsPlayed")?.let { v -> keep { played(it) == v.isTrue() } }
        if (p("IsUnplayed").isTrue()) keep { !played(it) }
        if (p("HasPrimaryImage").isTrue()) keep { "Primary" in imageTypes(it) }
        list(p("Filters")).forEach { f ->
            when (f.lowercase()) {
                "isfavorite", "isfavoriteorlikes" -> keep(::favorite)
                "isplayed" -> keep(::played)
                "isunplayed" -> keep { !played(it) }
                "isresumable" -> keep(::resumable)
                "isfolder" -> keep { !playable(it) }
                "isnotfolder" -> keep(::playable)
            }
        }
        return sort(items, p("SortBy"), p("SortOrder"))
    }

    private fun sortKey(item: JsonObject, key: String): Comparable<*>? = when (key.lowercase()) {
        "sortname", "name" -> sortName(item)
        "datecreated", "premieredate", "officialrating" -> item.str(key)
        "productionyear", "communityrating", "criticrating", "indexnumber", "parentindexnumber" -> item.num(key)
        "runtime" -> item.num("RunTimeTicks")
        "dateplayed" -> lastPlayed(item)
        "playcount" -> item.userData.num("PlayCount")
        "datelastsaved" -> item.str("DateLastSaved") ?: item.str("DateCreated")
        "datelastcontentadded" -> (listOf(item) + descendants(item.id)).mapNotNull { it.str("DateCreated") }.maxOrNull()
        else -> null
    }

    fun sort(items: List<JsonObject>, sortBy: String?, sortOrder: String?): List<JsonObject> {
        val keys = list(sortBy)
        val orders = list(sortOrder)
        val base = if (keys.any { it.equals("Random", true) }) items.shuffled() else items
        val comparator = keys.withIndex().filterNot { it.value.equals("Random", true) }.map { (i, key) ->
            val c = Comparator<JsonObject> { a, b -> compareValues(sortKey(a, key), sortKey(b, key)) }
            if (orders.getOrElse(i) { orders.lastOrNull().orEmpty() }.equals("Descending", true)) c.reversed() else c
        }.reduceOrNull { a, b -> a.then(b) }
        return comparator?.let { base.sortedWith(it) } ?: base
    }

    fun page(items: List<JsonObject>, p: (String) -> String?, json: (JsonObject) -> JsonObject = ::itemJson): JsonObject {
        val start = p("StartIndex")?.toIntOrNull() ?: 0
        val limit = p("Limit")?.toIntOrNull()
        val slice = items.drop(start).let { if (limit != null) it.take(limit) else it }
        return obj("Items" to array(slice.map(json)), "TotalRecordCount" to items.size)
    }

    fun resume(p: (String) -> String?) = query { k ->
        when (k) {
            "Recursive" -> "true"
            "Filters" -> listOfNotNull("IsResumable", p(k)).joinToString(",")
            "SortBy" -> "DatePlayed"
            "SortOrder" -> "Descending"
            else -> p(k)
        }
    }

    fun latest(p: (String) -> String?): List<JsonObject> {
        val found = query { k -> when (k) { "Recursive" -> "true"; "SortBy" -> "DateCreated"; "SortOrder" -> "Descending"; else -> p(k) } }
        val grouped = if (p("GroupItems").isFalse()) found else found.map { if (it.type == "Episode") series(it) ?: it else it }.distinct()
        return grouped.take(p("Limit")?.toIntOrNull() ?: 20)
    }

    /** Per series: the first unplayed episode after the last played one. */
    fun nextUp(p: (String) -> String?): List<JsonObject> {
        val shows = p("SeriesId")?.let { listOfNotNull(all[it]?.takeIf { s -> s.type == "Series" }) } ?: media.filter { it.type == "Series" }
        return shows.mapNotNull { s ->
            val episodes = episodesUnder(s)
            val last = episodes.indexOfLast(::played)
            if (last < 0) null else episodes.drop(last + 1).firstOrNull { !played(it) }
        }.sortedByDescending { series(it)?.let(::lastPlayed) }
    }

    fun seasons(seriesId: String) = children(seriesId).filter { it.type == "Season" }.sortedBy { it.num("IndexNumber") }

    fun episodes(seriesId: String, p: (String) -> String?): List<JsonObject> = episodesUnder(require(seriesId))
        .filter { e -> p("SeasonId")?.let { it == e.str("ParentId") } ?: true }
        .filter { e -> p("Season")?.toIntOrNull()?.let { it == seasonNumber(e) } ?: true }

    /** Movies or series sharing genres or people with [item], best first. */
    fun similar(item: JsonObject): List<JsonObject> {
        val base = if (item.type == "Season" || item.type == "Episode") series(item) ?: item else item
        fun people(i: JsonObject) = i.objects("People").map { it.id }.toSet()
        return media.filter { it.type == base.type && it.id != base.id }
            .map { it to (it.strings("Genres").intersect(base.strings("Genres").toSet()).size + people(it).intersect(people(base)).size) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<JsonObject, Int>> { it.second }.thenBy { sortName(it.first) })
            .map { it.first }
    }

    fun recommendations(p: (String) -> String?): JsonArray {
        val types = list(p("IncludeItemTypes"))
        val itemLimit = (p("ItemLimit") ?: p("Limit"))?.toIntOrNull() ?: 8
        val baselines = media.filter { it.type == "Movie" || it.type == "Series" }
            .filter { favorite(it) || lastPlayed(it) != null }
            .sortedByDescending { lastPlayed(it) }
        return array(baselines.mapIndexedNotNull { i, b ->
            val picks = similar(b).filter { s -> types.isEmpty() || types.any { it.equals(s.type, true) } }.take(itemLimit)
            if (picks.isEmpty()) null else obj(
                "RecommendationType" to if (lastPlayed(b) != null) "SimilarToRecentlyPlayed" else "SimilarToLikedItem",
                "BaselineItemName" to b.str("Name"), "CategoryId" to i + 1, "Items" to array(picks.map(::itemJson)))
        }.take(p("CategoryLimit")?.toIntOrNull() ?: 5))
    }

    fun counts(p: (String) -> String?): JsonObject {
        val items = media.filter { !p("IsFavorite").isTrue() || favorite(it) }
        fun count(type: String) = items.count { it.type == type }
        return obj("MovieCount" to count("Movie"), "SeriesCount" to count("Series"), "EpisodeCount" to count("Episode"),
            "ItemCount" to items.size)
    }

    fun persons(p: (String) -> String?): List<JsonObject> {
        var found = persons
        p("SearchTerm")?.let { term -> found = found.filter { it.str("Name").orEmpty().contains(term, true) } }
        p("IsFavorite")?.let { v -> found = found.filter { favorite(it) == v.isTrue() } }
        if (list(p("Filters")).any { it.equals("IsFavorite", true) }) found = found.filter(::favorite)
        list(p("PersonIds")).takeIf { it.isNotEmpty() }?.let { ids -> found = found.filter { it.id in ids } }
        list(p("PersonTypes")).takeIf { it.isNotEmpty() }?.let { t ->
            found = found.filter { person -> media.any { i -> i.objects("People").any { it.id == person.id && t.any { x -> x.equals(it.str("Type"), true) } } } }
        }
        return sort(found, p("SortBy") ?: "SortName", p("SortOrder"))
    }

    /** Genres or studios of the items the same query finds, as {Id, Name, Type}. */
    fun facets(kind: String, p: (String) -> String?): List<JsonObject> {
        val names = query { k -> if (k == "SortBy") null else p(k) }.flatMap { it.strings(if (kind == "Genre") "Genres" else "Studios") }
        return names.distinct().sortedBy { it.lowercase() }.map {
            obj("Id" to if (kind == "Genre") genreId(it) else studioId(it), "Name" to it, "Type" to kind, "ServerId" to serverId)
        }
    }

    fun searchHints(p: (String) -> String?): JsonArray {
        val term = p("SearchTerm") ?: return JsonArray()
        val types = list(p("IncludeItemTypes")).ifEmpty { listOf("Movie", "Series", "Episode", "Person") }
        val found = all.values.filter { i -> types.any { it.equals(i.type, true) } && i.str("Name").orEmpty().contains(term, true) }
            .sortedWith(compareBy({ !it.str("Name").orEmpty().startsWith(term, true) }, { sortName(it) }))
            .take(p("Limit")?.toIntOrNull() ?: Int.MAX_VALUE)
        return array(found.map { i ->
            val types = imageTypes(i)
            obj("ItemId" to i.id, "Id" to i.id, "Name" to i.str("Name"), "Type" to i.type, "MatchedTerm" to term,
                "ProductionYear" to i.num("ProductionYear")?.toInt(), "RunTimeTicks" to i.num("RunTimeTicks")?.toLong(),
                "IndexNumber" to i.num("IndexNumber")?.toInt(), "Series" to series(i)?.takeIf { it !== i }?.str("Name"),
                "PrimaryImageTag" to imageTag(i.id, "Primary"),
                "ThumbImageTag" to imageTag(i.id, "Thumb").takeIf { "Thumb" in types },
                "BackdropImageTag" to imageTag(i.id, "Backdrop").takeIf { "Backdrop" in types })
        })
    }

    // ---- user data writes

    private fun now() = Instant.now().toString()

    fun setFavorite(id: String, on: Boolean): JsonObject {
        val item = require(id)
        item.userData.addProperty("IsFavorite", on)
        item.addProperty("DateLastSaved", now())
        return userDataJson(item)
    }

    fun setPlayed(id: String, on: Boolean): JsonObject {
        val item = require(id)
        (if (playable(item)) listOf(item) else episodesUnder(item)).forEach { e ->
            val data = e.userData
            data.addProperty("Played", on)
            data.addProperty("PlaybackPositionTicks", 0L)
            if (on) {
                data.addProperty("PlayCount", (data.num("PlayCount")?.toInt() ?: 0) + 1)
                data.addProperty("LastPlayedDate", now())
            }
        }
        return userDataJson(item)
    }

    /** A playing report moves the resume point; a stop past 90 % of the runtime marks the item played. */
    fun recordPlayback(itemId: String?, positionTicks: Long?, stopped: Boolean) {
        val item = itemId?.let(all::get)?.takeIf(::playable) ?: return
        val data = item.userData
        data.addProperty("LastPlayedDate", now())
        positionTicks?.let { data.addProperty("PlaybackPositionTicks", it) }
        val runtime = item.num("RunTimeTicks") ?: 0.0
        if (stopped && runtime > 0 && position(item) >= runtime * 0.9) {
            data.addProperty("Played", true)
            data.addProperty("PlaybackPositionTicks", 0L)
            data.addProperty("PlayCount", (data.num("PlayCount")?.toInt() ?: 0) + 1)
        }
    }
}
