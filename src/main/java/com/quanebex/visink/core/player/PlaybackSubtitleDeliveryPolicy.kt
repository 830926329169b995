/*
 * Classifies a subtitle codec name into graphical, native-render, in-band text, caption and
 * sidecar-text groups. From those groups it picks how the subtitle is delivered and which MIME
 * type to report. Every check runs on the same token: the name trimmed, lower-cased and stripped
 * to letters and digits, so VobSub and vob-sub match alike. preferenceForCodec tries native
 * rendering before graphical, and shouldAttachSidecar is true just when neither applies.
 */
package com.quanebex.visink.core.player

import java.util.Locale

object PlaybackSubtitleDeliveryPolicy {
    private val GRAPHICAL_TOKENS = setOf(
        "",
        "dvdsubtitle",
        "vobsub",
        "",
        "dvbsubtitle",
        "applicationdvbsubs",
        "applicationvobsub",
    )

    private val NATIVE_RENDER_TOKENS = setOf(
        "",
        "",
        "",
        "",
        "",
    )

    private val IN_BAND_TOKENS = setOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

    /**
     * This passes on an exact set entry or on a fragment found anywhere in the token, so longer
     * names containing vobsub also count.
     */
    fun isGraphical(codec: String?): Boolean {
        val token = codec.token()
        return token in GRAPHICAL_TOKENS ||
            token.contains("") ||
            token.contains("") ||
            token.contains("vobsub")
    }

    /**
     * This check is an exact set lookup only, with no substring test.
     */
    fun isNativeRender(codec: String?): Boolean = codec.token() in NATIVE_RENDER_TOKENS

    fun isInBandText(codec: String?): Boolean {
        val token = codec.token()
        return token in IN_BAND_TOKENS ||
            token.contains("") ||
            token.contains("") ||
            token.contains("") ||
            token.contains("") ||
            token.contains("") ||
            token.contains("movtext")
    }

    fun isCaption(codec: String?): Boolean {
        val token = codec.token()
        return token.contains("") ||
            token.contains("") ||
            token.contains("") ||
            token.contains("") ||
            token.contains("ccdec")
    }

    /**
     * Order matters here: a codec found in both the native and graphical groups gets NativeRender,
     * not ServerBurnIn.
     */
    fun preferenceForCodec(codec: String?): PlaybackSubtitleDeliveryPreference = when {
        isNativeRender(codec) -> PlaybackSubtitleDeliveryPreference.NativeRender
        isGraphical(codec) -> PlaybackSubtitleDeliveryPreference.ServerBurnIn
        else -> PlaybackSubtitleDeliveryPreference.Automatic
    }

    /**
     * A sidecar is attached only for Automatic, which means codecs that are neither native-render
     * nor graphical.
     */
    fun shouldAttachSidecar(codec: String?): Boolean =
        preferenceForCodec(codec) == PlaybackSubtitleDeliveryPreference.Automatic

    /**
     * The result depends only on isCaption, not on preferenceForCodec.
     */
    fun requiresForcedTranscode(codec: String?): Boolean = isCaption(codec)

    /**
     * This is an exact token match, and the set is built anew on each call.
     */
    fun isSidecarText(codec: String?): Boolean = codec.token() in setOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

    /**
     * The first matching branch wins, so deliveryUrl matters only for codecs that fall past the
     * native, graphical and in-band checks.
     */
    fun mimeType(codec: String?, deliveryUrl: String?): String {
        val token = codec.token()
        return when {
            isNativeRender(codec) -> "application/pgs"
            isGraphical(codec) -> "application/octet-stream"
            isInBandText(codec) && ("" in token || "" in token) -> "application/cea-708"
            isInBandText(codec) && ("" in token || "" in token || "ccdec" in token) -> "application/cea-608"
            isInBandText(codec) -> "application/x-quicktime-tx3g"
            deliveryUrl == null -> ""
            token in setOf("", "subrip") -> "application/x-subrip"
            token in setOf("", "") -> ""
            else -> ""
        }
    }

    /** Trimmed, lower-cased codec name reduced to letters and digits. */
    private fun String?.token(): String =
        this?.trim()?.lowercase(Locale.ROOT)?.filter(Char::isLetterOrDigit).orEmpty()
}
