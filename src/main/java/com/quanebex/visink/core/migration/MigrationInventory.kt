/*
 * Declares a fixed inventory of migration source contracts in four lists: TV UI screens, TV
 * features and quality checks, shared dependencies, and architecture gates. These lists are
 * concatenated into all. Each entry pairs a key with a kind and a progress state, and its Android
 * key falls back to the key. The object's init block checks all once, on first access, so any code
 * that reads a list only gets one that has passed both checks.
 */
package com.quanebex.visink.core.migration

/**
 * Source acceptance gate for the migration.
 *
 * Every entry is a required source contract; initialization rejects duplicate keys and
 * contracts without an Android key.
 */
object MigrationInventory {
    /**
     * Compile-time constants that pin the source revision and index digest; nothing in this object
     * reads them.
     */
    const val sourceRevision = "73039e11d4715a6d665f513587bdafe3d5f06e81"
    const val sourceIndexSha256 = "41e99dbd5ce7155ecd8c3c2f956773c662935fb426ac66fc05bb1e1aa397ba88"
    const val sourceIndexIncludesWorkingTreeChanges = true

    /**
     * Fifteen screens are Done and two are NeedsRecheck; the two mapped lists are joined with
     * plus, which keeps their order.
     */
    val tvUi = listOf(
        "account-menu", "episode-detail", "home", "library", "media-info", "mine", "person-detail",
        "player", "player-panels", "primary-shell", "search", "search-all", "settings", "settings-about", "welcome",
    ).map { SourceContract(it, SourceContractKind.Ui, SourceProgress.Done) } +
        listOf(
            "item-detail",
            "login",
        ).map { SourceContract(it, SourceContractKind.Ui, SourceProgress.NeedsRecheck) }

    val tvFeatures = listOf(
        "account-flow", "app-localization-flow",
        "episode-detail-flow", "home-flow", "image-cache-flow", "item-detail-flow", "library-flow",
        "login-flow", "login-quality", "mine-flow", "person-detail-flow", "person-detail-quality",
        "search-all-flow", "search-flow", "welcome-flow", "welcome-quality",
    ).map {
        // The kind follows the suffix, so login-quality becomes Quality and login-flow becomes
        // Feature, while every mapped entry is Done.
        val kind = if (it.endsWith("-quality")) SourceContractKind.Quality else SourceContractKind.Feature
        SourceContract(it, kind, SourceProgress.Done)
    } + listOf(
        SourceContract("player-flow", SourceContractKind.Feature, SourceProgress.NeedsRecheck),
        SourceContract("settings-flow", SourceContractKind.Feature, SourceProgress.NeedsRecheck),
        SourceContract("player-quality", SourceContractKind.Quality, SourceProgress.Done),
        SourceContract("top-shelf-flow", SourceContractKind.Feature, SourceProgress.Deferred),
        SourceContract("entitlement-audit", SourceContractKind.Quality, SourceProgress.Done),
        SourceContract("privacy-manifest-audit", SourceContractKind.Quality, SourceProgress.Done),
        SourceContract("production-placeholder-cleanup", SourceContractKind.Quality, SourceProgress.Done),
        SourceContract("third-party-framework-audit", SourceContractKind.Quality, SourceProgress.Done),
        SourceContract("vlc-range-cache-quality", SourceContractKind.Quality, SourceProgress.Done),
        SourceContract("ats-http-media-policy", SourceContractKind.Quality, SourceProgress.Done),
        SourceContract("real-media-matrix-quality", SourceContractKind.Quality, SourceProgress.InFlight),
    )

    /**
     * Eight providers come first, and then subscription-flow is added as a single Feature element
     * by the list-plus-element operator.
     */
    val sharedDependencies = listOf(
        "emby_auth_flow", "emby_episodes_provider", "emby_item_details_provider",
        "emby_library_items_provider", "emby_media_folders_provider", "emby_resume_items_provider",
        "emby_search_provider", "emby_user_data_writer",
    ).map { SourceContract(it, SourceContractKind.Provider, SourceProgress.Done) } +
        SourceContract("subscription-flow", SourceContractKind.Feature, SourceProgress.Done)

    val architectureGates = listOf(
        SourceContract("observability-config", SourceContractKind.Architecture, SourceProgress.Done),
        SourceContract("secrets-and-logs-audit", SourceContractKind.Architecture, SourceProgress.Done),
        SourceContract("shared_architecture_migration", SourceContractKind.Architecture, SourceProgress.Done),
        SourceContract("runtime-observability", SourceContractKind.Architecture, SourceProgress.Blocked),
    )

    /**
     * The concatenation order fixes the order of all: UI, then features, then dependencies, then
     * architecture gates.
     */
    val all: List<SourceContract> = tvUi + tvFeatures + sharedDependencies + architectureGates

    init {
        // A set drops repeated keys, so a key listed twice makes the set one shorter than the
        // list. Then require throws IllegalArgumentException, which stops the object from
        // initializing.
        require(all.map { it.key }.toSet().size == all.size) { "Duplicate source acceptance key" }
        // isNotBlank also rejects keys that are made only of whitespace.
        require(all.all { it.androidKey.isNotBlank() }) { "Every source contract needs an Android key" }
    }
}
