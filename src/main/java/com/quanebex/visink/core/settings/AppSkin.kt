package com.quanebex.visink.core.settings

enum class AppSkin(val storageKey: String) {
    Classic("classic"),
    InkDark("ink_dark");

    companion object {
        /**
         * Skins offered for selection; InkDark is declared but not listed.
         */
        val selectable: List<AppSkin> = listOf(Classic)

        // Every stored key resolves to the classic skin.
        fun fromStorageKey(value: String?): AppSkin = Classic
    }
}
