/*
 * Version and build text for the about information; make substitutes "-" for a null version or
 * build.
 */
package com.quanebex.visink.core.settings

data class SettingsAboutInfo(
    val version: String,
    val build: String,
) {
    companion object {
        private const val FALLBACK_VALUE = "-"

        /**
         * For example, make(null, "42") gives version "-" and build "42".
         */
        fun make(version: String?, build: String?): SettingsAboutInfo {
            return SettingsAboutInfo(
                version = version ?: FALLBACK_VALUE,
                build = build ?: FALLBACK_VALUE,
            )
        }
    }
}
