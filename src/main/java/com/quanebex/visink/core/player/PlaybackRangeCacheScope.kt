/*
 * Three cache scope values: ProcessLocal, SessionLocal and None.
 */
package com.quanebex.visink.core.player

enum class PlaybackRangeCacheScope {
    ProcessLocal,

    SessionLocal,

    None
}
