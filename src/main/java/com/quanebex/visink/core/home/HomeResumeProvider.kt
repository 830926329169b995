/*
 * Suspending contract that returns one resume page per startIndex and limit window, with a fresh
 * flag.
 */
package com.quanebex.visink.core.home

interface HomeResumeProvider {
  suspend fun fetchPage(
    startIndex: Int,
    limit: Int,
    fresh: Boolean,
  ): HomeContentResumePage
}
