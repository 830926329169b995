package com.quanebex.visink.core.media

/**
 * Derives short quality labels for media from pixel sizes and free-text stream descriptors. Text
 * inputs pass through normalized and are searched with containsAny, which also normalizes each
 * needle, so case, spaces and common punctuation don't affect a match. Each when block checks in a
 * fixed priority. primaryQualityBadge and searchQualityBadge combine the Dolby, dynamic-range and
 * resolution results.
 */
object MediaTechnicalDisplay {
  const val DOLBY_BADGE = "Dolby"
  const val DOLBY_VISION_LABEL = "Dolby Vision"

  fun resolutionLabel(width: Int?, height: Int?, sourceName: String? = null): String? {
    // Null and non-positive sizes are dropped, and max and min make orientation irrelevant, so
    // 1080x1920 ranks the same as 1920x1080.
    val longEdge = listOfNotNull(width, height).filter { it > 0 }
    if (longEdge.isNotEmpty()) {
      val horizontal = longEdge.max()
      val vertical = longEdge.min()
      // Tiers run from largest down, and either edge can qualify: 1920x800 fails the first two
      // tiers and matches the third through 1920 >= 1900. Sizes below every tier fall through to
      // the source name.
      when {
        horizontal >= 3800 || vertical >= 2160 -> return ""
        horizontal >= 2500 || vertical >= 1440 -> return ""
        horizontal >= 1900 || vertical >= 1080 -> return ""
        horizontal >= 1200 || vertical >= 720 -> return ""
        horizontal >= 700 || vertical >= 480 -> return ""
      }
    }

    val normalizedName = sourceName?.let(this::normalized) ?: return null
    return when {
      containsAny(normalizedName, listOf("", "", "")) -> ""
      containsAny(normalizedName, listOf("", "")) -> ""
      normalizedName.contains("") -> ""
      normalizedName.contains("") -> ""
      normalizedName.contains("") -> ""
      else -> null
    }
  }

  fun dynamicRangeDetailLabel(
    videoRange: String?,
    displayTitle: String? = null,
    profile: String? = null,
    sourceName: String? = null,
  ): String? {
    // Each value is normalized before joining and so holds no spaces, and needles are space-free
    // after normalizing, so no match can span two fields.
    val descriptor = normalizedJoined(videoRange, displayTitle, profile, sourceName)
    return when {
      // Dolby Vision is tested first so it wins over the generic HDR check below.
      hasDolbyVision(descriptor) -> DOLBY_VISION_LABEL
      containsAny(descriptor, listOf("", "")) -> ""
      descriptor.contains("") -> ""
      descriptor.contains("") -> ""
      hasHdr(descriptor) -> ""
      descriptor.contains("") -> ""
      else -> null
    }
  }

  fun dolbyVideoLabel(
    videoRange: String?,
    displayTitle: String? = null,
    profile: String? = null,
    sourceName: String? = null,
  ): String? {
    return DOLBY_VISION_LABEL.takeIf {
      hasDolbyVision(normalizedJoined(videoRange, displayTitle, profile, sourceName))
    }
  }

  fun dolbyAudioLabel(
    audioTitle: String?,
    codec: String?,
    profile: String?,
    channelLayout: String?,
  ): String? {
    // This is only lowercased, not normalized, so "joint object coding" in the raw text would not
    // match the normalized needle jointobjectcoding.
    val descriptor =
      listOfNotNull(audioTitle, codec, profile, channelLayout)
        .joinToString(" ")
        .lowercase()
    return when {
      // Atmos is checked before the general Dolby Audio terms so the more specific label wins.
      containsAny(descriptor, listOf("atmos", "", "jointobjectcoding")) -> "Dolby Atmos"
      containsAny(
        descriptor,
        listOf("", "", "", "", "", ""),
      ) -> "Dolby Audio"
      else -> null
    }
  }

  fun primaryQualityBadge(
    width: Int?,
    height: Int?,
    videoRange: String?,
    displayTitle: String? = null,
    profile: String? = null,
    sourceName: String? = null,
  ): String? {
    // Priority is the Dolby badge, then the dynamic-range detail other than the filtered-out
    // label, then resolution.
    if (dolbyVideoLabel(videoRange, displayTitle, profile, sourceName) != null) {
      return DOLBY_BADGE
    }
    dynamicRangeDetailLabel(videoRange, displayTitle, profile, sourceName)
      ?.takeIf { it != "" }
      ?.let { return it }
    return resolutionLabel(width, height, sourceName)
  }

  fun searchQualityBadge(
    width: Int?,
    height: Int?,
    videoRange: String?,
    displayTitle: String? = null,
    sourceName: String? = null,
  ): String? {
    val resolution = resolutionLabel(width, height, sourceName)
    val dynamic =
      dolbyVideoLabel(videoRange, displayTitle, sourceName = sourceName)?.let { DOLBY_BADGE }
        ?: dynamicRangeDetailLabel(videoRange, displayTitle, sourceName = sourceName)
          ?.takeIf { it != "" }

    // Resolution comes before the dynamic-range part, and when both are null the joined text is
    // empty, so null is returned.
    return listOfNotNull(resolution, dynamic).joinToString(" ").ifBlank { null }
  }

  /**
   * For example, "Dolby_Vision P8" becomes "dolbyvisionp8".
   */
  fun normalized(value: String): String {
    return value
      .lowercase()
      .replace(" ", "")
      .replace("_", "")
      .replace("-", "")
      .replace("", "")
      .replace(".", "")
      .replace("/", "")
  }

  fun dolbyOverlayIcon(label: String): String? {
    val normalizedLabel = normalized(label)
    return when {
      containsAny(normalizedLabel, listOf("dolbyvision", "", "dovi")) -> ""
      containsAny(normalizedLabel, listOf("atmos", "")) -> ""
      containsAny(normalizedLabel, listOf("dolby", "")) -> ""
      else -> null
    }
  }

  fun containsAny(value: String, needles: List<String>): Boolean {
    return needles.any { value.contains(normalized(it)) }
  }

  private fun normalizedJoined(vararg values: String?): String {
    return values.filterNotNull().joinToString(" ") { normalized(it) }
  }

  private fun hasDolbyVision(value: String): Boolean {
    return containsAny(value, listOf("", "", "", "", "", "", ""))
  }

  private fun hasHdr(value: String): Boolean {
    return containsAny(
      value,
      listOf("", "", "", "", "", "", "", "2084"),
    )
  }
}
