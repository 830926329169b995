/*
 * Reasons an update check, download or install start can fail, shared by every result type.
 */
package com.quanebex.visink.core.update

enum class AppUpdateFailure {
    Unavailable,
    Network,
    NoProductionRelease,
    MissingAsset,
    MissingChecksum,
    UnsupportedPackage,
    ChecksumMismatch,
    InstallPermission,
    InstallFailed,
}
