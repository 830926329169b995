package com.quanebex.visink.core.migration

/** Migration progress of a source contract. */
enum class SourceProgress {
    /**
     * The inventory's init checks keys only, so it accepts every progress state.
     */
    Done,
    NeedsRecheck,
    InFlight,
    Deferred,
    Blocked,
}
