/*
 * Top-level screen phases: loading, loaded, or one of three error kinds.
 */
package com.quanebex.visink.core.person

enum class PersonDetailVisualState {
    Loading,
    Loaded,
    ErrorAuth,
    ErrorNotFound,
    ErrorNetwork,
}
