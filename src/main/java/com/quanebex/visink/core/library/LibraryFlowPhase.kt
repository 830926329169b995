/*
 * Lists library loading phases: idle, loading, loaded, empty or error.
 */
package com.quanebex.visink.core.library

enum class LibraryFlowPhase {
    Idle,
    Loading,
    Loaded,
    Empty,
    Error,
}
