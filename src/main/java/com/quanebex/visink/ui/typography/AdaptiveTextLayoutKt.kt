/*
 * Limits text size searches to ten halvings, narrowing the range 1024-fold.
 */
package com.quanebex.visink.ui.typography

internal const val MAX_BINARY_STEPS = 10
