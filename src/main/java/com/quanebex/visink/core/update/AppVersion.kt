/*
 * Version of the form major.minor.patch with an optional beta number. It is ordered by each
 * numeric part, then with production above beta, then by beta number. toString writes the form
 * parseVersion reads, without a leading v.
 */
package com.quanebex.visink.core.update

import kotlin.comparisons.compareValuesBy

data class AppVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val beta: Int? = null,
) : Comparable<AppVersion> {
    val isProduction: Boolean get() = beta == null

    /**
     * Beta numbers compare as integers: 1.2.3-beta.2 is below 1.2.3-beta.10, and both are below
     * 1.2.3.
     */
    override fun compareTo(other: AppVersion): Int {
        compareValuesBy(this, other, AppVersion::major, AppVersion::minor, AppVersion::patch)
            .takeIf { it != 0 }?.let { return it }
        // A production build ranks above any beta of the same version.
        return when {
            beta == null && other.beta == null -> 0
            beta == null -> 1
            other.beta == null -> -1
            else -> beta.compareTo(other.beta)
        }
    }

    override fun toString(): String = buildString {
        append(major).append('.').append(minor).append('.').append(patch)
        beta?.let { append("-beta.").append(it) }
    }
}
