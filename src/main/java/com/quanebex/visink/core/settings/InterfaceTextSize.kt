/*
 * Interface text sizes, each with the key used for storage and a scale factor for text.
 */
package com.quanebex.visink.core.settings

enum class InterfaceTextSize(
    val storageKey: String,
    val scaleFactor: Float,
) {
    Small(storageKey = "small", scaleFactor = 1.0f),
    Medium(storageKey = "medium", scaleFactor = 1.25f),
    Large(storageKey = "large", scaleFactor = 1.5f);

    companion object {
        fun fromStorageKey(value: String?): InterfaceTextSize {
            // Unknown or null keys fall back to Small, so for example "huge" gives scale 1.0.
            return entries.firstOrNull { it.storageKey == value } ?: Small
        }
    }
}
