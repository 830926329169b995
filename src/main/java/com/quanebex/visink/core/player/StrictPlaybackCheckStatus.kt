/*
 * Three check outcomes, where Incomplete is kept apart from both Pass and Fail.
 */
package com.quanebex.visink.core.player

enum class StrictPlaybackCheckStatus { Pass, Fail, Incomplete }
