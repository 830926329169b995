/*
 * Turns media metadata strings into display text from a MediaMetadataCopy, which the Resources
 * overloads build on each call. localize first tries the whole trimmed text through localizePart.
 * Only when that comes back unchanged does it localize each separated part and join the results.
 * localizePart tries numeric patterns first, then a fixed word table, and returns its input
 * unchanged on a miss, which is how localize detects no match.
 */
package com.quanebex.visink.core.media

import android.content.res.Resources

object MediaMetadataDisplay {
  fun localize(raw: String?, copy: MediaMetadataCopy): String {
    val value = raw.orEmpty()
    val trimmed = value.trim()
    // Blank input is returned untrimmed, so whitespace-only text keeps its whitespace and null
    // becomes an empty string.
    if (trimmed.isEmpty()) return value
    val whole = localizePart(trimmed, copy)
    if (whole != trimmed) return whole
    // No match for the whole text: localize each separated part on its own.
    return trimmed
      .split(*SEPARATORS)
      .joinToString("") { part -> localizePart(part.trim(), copy) }
  }

  fun localize(raw: String?, resources: Resources): String {
    return localize(raw, MediaMetadataCopy.from(resources))
  }

  fun localizeFallbackTitle(raw: String?, copy: MediaMetadataCopy): String {
    val trimmed = raw?.trim().orEmpty()
    // Matching uses the trimmed text, but an unmatched title is returned untrimmed.
    if (trimmed.isEmpty()) return raw.orEmpty()
    return when (trimmed) {
      "Untitled" -> copy.untitled
      "" -> copy.unknownPerson
      "" -> copy.castCrew
      else -> raw.orEmpty()
    }
  }

  fun localizeFallbackTitle(raw: String?, resources: Resources): String {
    return localizeFallbackTitle(raw, MediaMetadataCopy.from(resources))
  }

  private fun localizePart(raw: String, copy: MediaMetadataCopy): String {
    // Parsers run in this order, and the first one yielding both a number and a non-null copy
    // string wins, so text that fits several patterns takes the earliest.
    raw.seasonObservedEpisodes()
      ?.let { copy.seasonOneEpisodeCount(it) }
      ?.let { return it }
    raw.watchedPercent()?.let { copy.watchedPercent(it) }?.let { return it }
    raw.rewatchingPercent()?.let { copy.rewatchingPercent(it) }?.let { return it }
    raw.seasonNumber()?.let { copy.seasonNumber(it) }?.let { return it }
    raw.trailingCount("")?.let { copy.itemCount(it) }?.let { return it }
    raw.trailingCount("")?.let { copy.episodeCount(it) }?.let { return it }

    // Several source words map to the same copy, such as two for actor, and the else branch
    // returns raw unchanged, signalling no match.
    return when (raw) {
      "电影", "Movie" -> copy.movie
      "剧集", "Series" -> copy.series
      "单集", "Episode" -> copy.episode
      "Album" -> copy.album
      "人物" -> copy.actor
      "章节" -> copy.chapter
      "可浏览" -> copy.browsable
      "Library" -> copy.library
      "Item" -> copy.item
      "演员" -> copy.actor
      "未知年份" -> copy.unknown
      "收藏人员" -> copy.favoritePerson
      "未知人物" -> copy.unknownPerson
      "搜索结果" -> copy.searchResult
      "Untitled" -> copy.untitled
      else -> raw
    }
  }

  private fun String.seasonObservedEpisodes(): Int? {
    if (!startsWith("") || !endsWith("")) return null
    // The text between prefix and suffix must parse as an Int, so a middle of 85 gives 85, while
    // 85.5 or an empty middle gives null and the next parser is tried.
    return removePrefix("").removeSuffix("").toIntOrNull()
  }

  private fun String.seasonNumber(): Int? {
    if (!startsWith("") || !endsWith("")) return null
    return removePrefix("").removeSuffix("").toIntOrNull()
  }

  private fun String.trailingCount(suffix: String): Int? {
    if (!endsWith(suffix)) return null
    return removeSuffix(suffix).toIntOrNull()
  }

  private fun String.watchedPercent(): Int? {
    if (!endsWith("")) return null
    return removeSuffix("").toIntOrNull()
  }

  private fun String.rewatchingPercent(): Int? {
    if (!startsWith("") || !endsWith("%")) return null
    return removePrefix("").removeSuffix("%").toIntOrNull()
  }

  private val SEPARATORS = charArrayOf()
}
