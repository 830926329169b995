package com.quanebex.visink.core.migration

/** One source contract tracked by the migration inventory. */
data class SourceContract(
    val key: String,
    val kind: SourceContractKind,
    val progress: SourceProgress,
    /** Defaults to [key]. */
    val androidKey: String = key,
)
