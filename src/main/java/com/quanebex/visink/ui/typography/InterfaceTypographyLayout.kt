/*
 * Records each eligible view's design-time size, padding and text settings once, then on every
 * pass either puts them back or enlarges them according to the current interface scale and a
 * policy looked up by the view's resource entry name. The path runs from capture or apply through
 * shouldTrack and snapshotOf, which caches the first snapshot in a view tag. apply then goes to
 * restore when the scale is at or below 1, and otherwise to grow. grow works out width, height and
 * minimum sizes and passes text views through applyTextChrome and applyLineHeight. applyBox writes
 * the box last. Frozen slots skip growth and go through restoreSlot, which keeps the original box
 * and may trim maxLines through frozenMultilineFit, whose result is remembered in a second tag.
 * The first snapshotOf call must see the unmodified view, since every later pass starts from that
 * snapshot.
 */
package com.quanebex.visink.ui.typography

import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.quanebex.visink.R
import com.quanebex.visink.ui.BrandLockupView
import kotlin.math.ceil
import kotlin.math.max

object InterfaceTypographyLayout {

  /**
   * Design-time values of a view; every pass derives from these rather than from the current,
   * possibly grown values, so repeated passes never compound the scale. lineHeight is 0 below API
   * 28 or for non-text views.
   */
  private data class Snapshot(
    val width: Int,
    val height: Int,
    val minWidth: Int,
    val minHeight: Int,
    val paddingLeft: Int,
    val paddingTop: Int,
    val paddingRight: Int,
    val paddingBottom: Int,
    val maxLines: Int,
    val ellipsize: TextUtils.TruncateAt?,
    val lineHeight: Int,
  )

  /**
   * Only pins the snapshot and changes nothing; calling it before any apply makes sure the cached
   * values are the pristine ones.
   */
  fun capture(view: View) {
    if (!shouldTrack(view)) return
    snapshotOf(view)
  }

  fun apply(view: View) {
    if (!shouldTrack(view)) return
    val snapshot = snapshotOf(view)
    val scale = InterfaceTypographyPolicy.effectiveScale(
      viewName(view),
      AppTypography.currentInterfaceScale()
    )
    // A scale of 1 or less puts the whole snapshot back, so lowering the interface scale undoes
    // earlier growth.
    if (scale <= 1f) {
      restore(view, snapshot)
      return
    }
    grow(view, snapshot, scale)
  }

  private fun shouldTrack(view: View): Boolean {
    // Images, progress bars and art-surface names are never touched; views with any named policy
    // are tracked; any other view only if it is a TextView.
    if (isArtSurface(view)) return false
    val name = viewName(view)
    if (InterfaceTypographyPolicy.isFrozenSlot(name)) return true
    if (
      InterfaceTypographyPolicy.scalesWidth(name) ||
        InterfaceTypographyPolicy.wrapsWidth(name) ||
        InterfaceTypographyPolicy.fillsParentWidth(name)
    ) {
      return true
    }
    if (InterfaceTypographyPolicy.growsContainer(name)) return true
    return view is TextView
  }

  private fun grow(view: View, snapshot: Snapshot, scale: Float) {
    val name = viewName(view)
    val params = view.layoutParams ?: return
    var width = snapshot.width
    var height = snapshot.height
    var minWidth = snapshot.minWidth
    var minHeight = snapshot.minHeight

    // Width rules are tried in this order. scalesWidth only applies to a positive fixed width, so
    // MATCH_PARENT, WRAP_CONTENT or 0 fall through to the later rules.
    if (InterfaceTypographyPolicy.scalesWidth(name) && snapshot.width > 0) {
      width = InterfaceLayoutMetrics.scaledPx(snapshot.width, scale)
    } else if (InterfaceTypographyPolicy.wrapsWidth(name)) {
      if (view is TextView) {
        // Raises the minimum to the measured one-line text width, so switching to WRAP_CONTENT
        // cannot clip the label.
        minWidth = maxOf(minWidth, neededTextWidth(view))
      }
      width = ViewGroup.LayoutParams.WRAP_CONTENT
    } else if (InterfaceTypographyPolicy.fillsParentWidth(name)) {
      width = ViewGroup.LayoutParams.MATCH_PARENT
    }
    // Frozen slots discard the width just computed and keep their design box.
    if (InterfaceTypographyPolicy.isFrozenSlot(name)) {
      restoreSlot(view, snapshot, scale)
      return
    }
    if (view is TextView) {
      when (InterfaceTypographyPolicy.forName(name)) {
        InterfaceTextBoxPolicy.FrozenDesignBox -> {
          restoreSlot(view, snapshot, scale)
          return
        }
        InterfaceTextBoxPolicy.GrowContentLine -> {
          // A fixed height becomes a scaled minimum while the height turns to WRAP_CONTENT, so the
          // box can grow. MATCH_PARENT also turns to WRAP_CONTENT with no new minimum. Heights of
          // 0 and WRAP_CONTENT are left alone.
          if (snapshot.height > 0 || snapshot.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            if (snapshot.height > 0) {
              minHeight =
                maxOf(
                  snapshot.minHeight,
                  InterfaceLayoutMetrics.scaledPx(snapshot.height, scale),
                )
            }
            height = ViewGroup.LayoutParams.WRAP_CONTENT
          }
          val lines =
            if (InterfaceTypographyPolicy.keepsSingleLine(name)) 1
            else snapshot.maxLines.coerceAtLeast(1)
          // Names allowed to ellipsize get END when the snapshot had no truncation set.
          val ellipsize =
            if (InterfaceTypographyPolicy.allowsEllipsis(name)) {
              snapshot.ellipsize ?: TextUtils.TruncateAt.END
            } else {
              snapshot.ellipsize
            }
          applyTextChrome(
            textView = view,
            maxLines = lines,
            ellipsize = ellipsize,
            baseLineHeight = snapshot.lineHeight,
            scale = scale,
            expandLineToFont = true,
          )
          // Runs after applyTextChrome, so the measurement uses the newly applied line height for
          // the line count reserved by contentLineReserve.
          val contentHeight =
            neededTextHeight(
              view,
              InterfaceLayoutMetrics.contentLineReserve(snapshot.maxLines, snapshot.height),
            )
          minHeight = maxOf(minHeight, contentHeight)
        }
        InterfaceTextBoxPolicy.GrowChrome -> {
          // A width of MATCH_PARENT or 0 (weighted) counts as multiline; any other width forces
          // one line.
          val multiline = snapshot.width == ViewGroup.LayoutParams.MATCH_PARENT || snapshot.width == 0
          if (InterfaceTypographyPolicy.growsHeight(name) && snapshot.height > 0) {
            minHeight =
              maxOf(
                snapshot.minHeight,
                InterfaceLayoutMetrics.scaledPx(snapshot.height, scale),
              )
            height = ViewGroup.LayoutParams.WRAP_CONTENT
          }
          val lines =
            if (!multiline) 1
            else {
              val base =
                if (InterfaceTypographyPolicy.growsHeight(name)) {
                  // coerceAtLeast keeps larger values, so an unlimited Int.MAX_VALUE stays
                  // unlimited, while 3 becomes 8.
                  snapshot.maxLines.coerceAtLeast(8)
                } else {
                  1
                }
              base
            }
          applyTextChrome(
            textView = view,
            maxLines = lines,
            ellipsize = null,
            baseLineHeight = snapshot.lineHeight,
            scale = if (InterfaceTypographyPolicy.growsHeight(name)) scale else 1f,
            expandLineToFont = true,
          )
          if (InterfaceTypographyPolicy.growsHeight(name)) {
            // Reserves at least one full line plus compound padding.
            val contentHeight = neededTextHeight(view, 1)
            minHeight = maxOf(minHeight, contentHeight)
          }
        }
      }
    } else if (InterfaceTypographyPolicy.growsContainer(name) && snapshot.height > 0) {
      minHeight = maxOf(snapshot.minHeight, InterfaceLayoutMetrics.scaledPx(snapshot.height, scale))
      height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    applyBox(
      view,
      params,
      width,
      height,
      minWidth,
      minHeight,
      snapshot,
      scale = if (InterfaceTypographyPolicy.scalesWidth(name)) scale else 1f,
    )
  }

  private fun restore(view: View, snapshot: Snapshot) {
    restoreSlot(view, snapshot, 1f)
  }

  /**
   * The box always returns to the snapshot at scale 1; the scale argument only affects the text
   * settings below.
   */
  private fun restoreSlot(view: View, snapshot: Snapshot, scale: Float) {
    val params = view.layoutParams ?: return
    applyBox(
      view,
      params,
      snapshot.width,
      snapshot.height,
      snapshot.minWidth,
      snapshot.minHeight,
      snapshot,
      scale = 1f,
    )
    if (view is TextView) {
      val name = viewName(view)
      // Above scale 1, ellipsis is dropped unless the name allows it.
      val keepsEllipsis = scale <= 1f || InterfaceTypographyPolicy.allowsEllipsis(name)
      val metricsLine = InterfaceTypographyPolicy.usesFontLineSpacing(name)
      // A fitted line count is only computed for multiline frozen slots that allow ellipsis and do
      // not use the font's own line spacing.
      val frozenFit =
        if (
          snapshot.maxLines > 1 &&
            InterfaceTypographyPolicy.isFrozenSlot(name) &&
            !metricsLine &&
            InterfaceTypographyPolicy.allowsEllipsis(name)
        ) {
          frozenMultilineFit(view, snapshot, scale)
        } else {
          null
        }
      applyTextChrome(
        textView = view,
        maxLines = frozenFit?.maxLines ?: snapshot.maxLines,
        ellipsize = if (keepsEllipsis) snapshot.ellipsize else null,
        baseLineHeight =
          if (metricsLine) 0
          else frozenFit?.lineHeightPx ?: snapshot.lineHeight,
        scale = if (metricsLine || frozenFit != null) 1f else scale,
        expandLineToFont = false,
        resetToFontLineSpacing = metricsLine,
      )
      // applyTextChrome leaves line height alone for BrandLockupView children and expands it to
      // the font for an EditText, so the fitted height is set directly here as well.
      if (
        frozenFit != null &&
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
          frozenFit.lineHeightPx > 0 &&
          view.lineHeight != frozenFit.lineHeightPx
      ) {
        view.setLineHeight(frozenFit.lineHeightPx)
      }
      if (metricsLine) {
        AdaptiveTextLayout.attach(view, true)
      }
    }
  }

  private fun applyBox(
    view: View,
    params: ViewGroup.LayoutParams,
    width: Int,
    height: Int,
    minWidth: Int,
    minHeight: Int,
    snapshot: Snapshot,
    scale: Float,
  ) {
    // Each property is compared before it is written. layoutParams is reassigned only if something
    // changed, because that assignment requests a new layout.
    var modified = false
    if (params.width != width) {
      params.width = width
      modified = true
    }
    if (params.height != height) {
      params.height = height
      modified = true
    }
    if (view.minimumWidth != minWidth) {
      view.minimumWidth = minWidth
      modified = true
    }
    if (view.minimumHeight != minHeight) {
      view.minimumHeight = minHeight
      modified = true
    }
    val padLeft = InterfaceLayoutMetrics.scaledPx(snapshot.paddingLeft, scale)
    val padTop = InterfaceLayoutMetrics.scaledPx(snapshot.paddingTop, scale)
    val padRight = InterfaceLayoutMetrics.scaledPx(snapshot.paddingRight, scale)
    val padBottom = InterfaceLayoutMetrics.scaledPx(snapshot.paddingBottom, scale)
    if (
      view.paddingLeft != padLeft ||
        view.paddingTop != padTop ||
        view.paddingRight != padRight ||
        view.paddingBottom != padBottom
    ) {
      view.setPadding(padLeft, padTop, padRight, padBottom)
      modified = true
    }
    if (modified) view.layoutParams = params
  }

  private fun neededTextWidth(textView: TextView): Int {
    // Falls back to the hint when the text is empty. The text is measured as one unwrapped line
    // rounded up, so 57.2 px gives 58, plus compound padding, which includes drawables.
    val text = textView.text?.toString().orEmpty().ifEmpty {
      textView.hint?.toString().orEmpty()
    }
    val contentWidth =
      if (text.isEmpty()) 0
      else ceil(textView.paint.measureText(text).toDouble()).toInt()
    return contentWidth +
      textView.compoundPaddingLeft +
      textView.compoundPaddingRight
  }

  /**
   * Remembered line limit, valid only while the token (text size, scale, design height, line
   * height and maxLines) is unchanged.
   */
  private data class FrozenMultilineMemory(val token: String, val maxLines: Int)

  private fun frozenMultilineFit(
    textView: TextView,
    snapshot: Snapshot,
    scale: Float,
  ): InterfaceLayoutMetrics.FrozenMultilineFit {
    val metrics = textView.paint.fontMetricsInt
    val lineMetricsPx = (metrics.descent - metrics.ascent).coerceAtLeast(1)
    /**
     * Heights that are not positive, such as WRAP_CONTENT, clamp to 1.
     */
    var availableHeight =
      (snapshot.height - snapshot.paddingTop - snapshot.paddingBottom).coerceAtLeast(1)
    val storedLineHeightPx =
      if (snapshot.lineHeight > 0) {
        InterfaceLayoutMetrics.scaledPx(snapshot.lineHeight, scale)
      } else {
        lineMetricsPx
      }
    var fit =
      InterfaceLayoutMetrics.fitFrozenMultiline(
        availableHeight,
        lineMetricsPx,
        storedLineHeightPx,
        snapshot.maxLines.coerceAtLeast(1),
      )
    val memoryToken =
      "${textView.textSize}|$scale|${snapshot.height}|${snapshot.lineHeight}|${snapshot.maxLines}"
    val memory =
      (textView.getTag(R.id.tag_frozen_multiline_max_lines) as? FrozenMultilineMemory)
        ?.takeIf { it.token == memoryToken }
    val memorizedMax = memory?.maxLines
    /**
     * With an unchanged token, the remembered limit can only lower the count, so repeated passes
     * never let it climb back.
     */
    if (memorizedMax != null) {
      fit = fit.copy(maxLines = minOf(fit.maxLines, memorizedMax))
    }
    val layout = textView.layout
    /**
     * Once the view has been laid out, its real inner height replaces the design estimate.
     */
    if (textView.height > 0) {
      availableHeight =
        (textView.height - textView.compoundPaddingTop - textView.compoundPaddingBottom)
          .coerceAtLeast(1)
    }
    /**
     * The 1 px tolerance absorbs rounding. For example, with 100 px available and line bottoms at
     * 40, 80 and 120, two lines are kept. At least one line is always kept, and never more than
     * the fit allows.
     */
    if (layout != null && layout.height > availableHeight + 1) {
      var keep = 0
      for (line in 0 until layout.lineCount) {
        if (layout.getLineBottom(line) > availableHeight + 1) break
        keep += 1
      }
      fit = fit.copy(maxLines = maxOf(keep, 1).coerceAtMost(fit.maxLines))
    }
    textView.setTag(
      R.id.tag_frozen_multiline_max_lines,
      FrozenMultilineMemory(memoryToken, fit.maxLines),
    )
    return fit
  }

  private fun neededTextHeight(textView: TextView, lines: Int): Int {
    val metrics = textView.paint.fontMetricsInt
    // Takes the larger of the top-to-bottom and ascent-to-descent spans, so tall glyphs are
    // covered.
    val lineMetricsPx =
      max(metrics.bottom - metrics.top, metrics.descent - metrics.ascent)
    val lineHeightPx =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && textView.lineHeight > 0) {
        textView.lineHeight
      } else {
        lineMetricsPx
      }
    // Int.MAX_VALUE counts as one line and other values clamp to 1..8. For example, a 24 px line,
    // 3 lines and 8 px padding on each side give 88.
    val lineCount = if (lines == Int.MAX_VALUE) 1 else lines.coerceIn(1, 8)
    return lineHeightPx * lineCount +
      textView.compoundPaddingTop +
      textView.compoundPaddingBottom
  }

  private fun applyTextChrome(
    textView: TextView,
    maxLines: Int,
    ellipsize: TextUtils.TruncateAt?,
    baseLineHeight: Int,
    scale: Float,
    expandLineToFont: Boolean,
    resetToFontLineSpacing: Boolean = false,
  ) {
    // Edit fields only get their line height, at scale 1 and expanded to the font, and their line
    // mode is left alone.
    if (textView is EditText) {
      applyLineHeight(
        textView,
        baseLineHeight,
        scale = 1f,
        expandToFont = true,
        resetToFontLineSpacing = false,
      )
      return
    }
    val targetLines = maxLines.coerceAtLeast(1)
    // A single line with ellipsis keeps its single-line and scrolling mode. In every other case
    // single-line mode is turned off so maxLines can wrap.
    val keepsLineMode = targetLines == 1 && ellipsize != null
    if (!keepsLineMode && textView.isSingleLine) {
      textView.isSingleLine = false
    }
    if (!keepsLineMode) {
      textView.setHorizontallyScrolling(false)
    }
    if (textView.maxLines != targetLines) {
      textView.maxLines = targetLines
    }
    if (textView.ellipsize != ellipsize) {
      textView.ellipsize = ellipsize
    }
    if (textView.parent is BrandLockupView) {
      // Text inside a BrandLockupView keeps its line height untouched.
      return
    }
    applyLineHeight(
      textView,
      baseLineHeight,
      scale,
      expandLineToFont,
      resetToFontLineSpacing,
    )
  }

  private fun applyLineHeight(
    textView: TextView,
    baseLineHeight: Int,
    scale: Float,
    expandToFont: Boolean,
    resetToFontLineSpacing: Boolean = false,
  ) {
    // Clears extra spacing and the multiplier so the font's own metrics decide the line spacing.
    if (resetToFontLineSpacing) {
      if (textView.lineSpacingExtra != 0f || textView.lineSpacingMultiplier != 1f) {
        textView.setLineSpacing(0f, 1f)
      }
      return
    }
    // setLineHeight needs API 28, so older devices keep their line height.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
    val storedLineHeightPx =
      if (baseLineHeight > 0) {
        InterfaceLayoutMetrics.scaledPx(baseLineHeight, scale)
      } else {
        0
      }
    val lineHeightPx =
      if (expandToFont) {
        val metrics = textView.paint.fontMetricsInt
        maxOf(
          storedLineHeightPx,
          max(metrics.bottom - metrics.top, metrics.descent - metrics.ascent),
        )
      } else {
        storedLineHeightPx
      }
    if (lineHeightPx > 0 && textView.lineHeight != lineHeightPx) {
      textView.setLineHeight(lineHeightPx)
    }
  }

  private fun snapshotOf(view: View): Snapshot {
    (view.getTag(R.id.tag_interface_layout_snapshot) as? Snapshot)?.let { return it }
    val params = view.layoutParams
    val textView = view as? TextView
    val snapshot =
      Snapshot(
        width = params?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT,
        height = params?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT,
        minWidth = view.minimumWidth,
        minHeight = view.minimumHeight,
        paddingLeft = view.paddingLeft,
        paddingTop = view.paddingTop,
        paddingRight = view.paddingRight,
        paddingBottom = view.paddingBottom,
        maxLines = textView?.maxLines ?: 1,
        ellipsize = textView?.ellipsize,
        lineHeight =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && textView != null) {
            textView.lineHeight
          } else {
            0
          },
      )
    view.setTag(R.id.tag_interface_layout_snapshot, snapshot)
    return snapshot
  }

  private fun isArtSurface(view: View): Boolean {
    if (view is ImageView || view is ProgressBar) return true
    val name = viewName(view)
    // An empty name skips the name lookup and is never an art surface.
    return name.isNotEmpty() && InterfaceTypographyPolicy.isArtSurfaceName(name)
  }

  private fun viewName(view: View): String = AppTypography.resourceEntryName(view)
}
