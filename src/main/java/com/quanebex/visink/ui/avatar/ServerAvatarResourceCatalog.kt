/*
 * Maps an avatar key to one of the bundled server avatar drawables after
 * AccountAvatarCatalog.canonicalKey normalizes it.
 */
package com.quanebex.visink.ui.avatar

import com.quanebex.visink.R
import com.quanebex.visink.core.account.AccountAvatarCatalog

internal object ServerAvatarResourceCatalog {
    /**
     * Any canonical key outside the ten listed ones falls back to the shiba drawable, so every key
     * yields a drawable id.
     */
    fun drawableRes(key: String): Int = when (AccountAvatarCatalog.canonicalKey(key)) {
        "01_shiba" -> R.drawable.server_avatar_01_shiba
        "02_bichon" -> R.drawable.server_avatar_02_bichon
        "03_corgi" -> R.drawable.server_avatar_03_corgi
        "04_rabbit" -> R.drawable.server_avatar_04_rabbit
        "05_cat" -> R.drawable.server_avatar_05_cat
        "06_penguin" -> R.drawable.server_avatar_06_penguin
        "07_bear" -> R.drawable.server_avatar_07_bear
        "08_panda" -> R.drawable.server_avatar_08_panda
        "09_hamster" -> R.drawable.server_avatar_09_hamster
        "10_fox" -> R.drawable.server_avatar_10_fox
        else -> R.drawable.server_avatar_01_shiba
    }
}
