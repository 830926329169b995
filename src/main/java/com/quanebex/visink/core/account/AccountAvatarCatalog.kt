/*
 * Maps avatar keys to bundled asset names and back, accepting legacy asset names, and picks
 * avatars randomly or deterministically from a seed. Keys and asset names pair up by list
 * position, so index 0 links "01_shiba" with "Avatar01".
 */
package com.quanebex.visink.core.account

import kotlin.random.Random

object AccountAvatarCatalog {

    val allKeys = listOf(
        "01_shiba",
        "02_bichon",
        "03_corgi",
        "04_rabbit",
        "05_cat",
        "06_penguin",
        "07_bear",
        "08_panda",
        "09_hamster",
        "10_fox"
    )

    // Asset names Avatar01..AvatarNN, one per key
    val allAssetNames = (1..allKeys.size).map { "Avatar${it.toString().padStart(2, '0')}" }

    const val DEFAULT_KEY = "01_shiba"
    const val DEFAULT_ASSET_NAME = "Avatar01"

    private val sourceLegacyAssetNames = mapOf(
        "Avatar01ShibaPlate" to "Avatar01",
        "Avatar03CorgiPlate" to "Avatar03",
        "Avatar06PenguinPlate" to "Avatar06",
        "Avatar09Hamster" to "Avatar09",
        "Avatar10SearchPlate" to "Avatar10"
    )

    // Lookups between keys and asset names in both directions
    private val keyToAssetName: Map<String, String> = allKeys.zip(allAssetNames).toMap()
    private val assetNameToKey: Map<String, String> = allAssetNames.zip(allKeys).toMap()

    fun randomKey(random: Random = Random.Default): String =
        allKeys[random.nextInt(allKeys.size)]

    fun randomAssetName(random: Random = Random.Default): String =
        allAssetNames[random.nextInt(allAssetNames.size)]

    /**
     * Accepts an asset name or a key and returns the asset name, e.g. "05_cat" gives "Avatar05";
     * null or unknown input gives null.
     */
    fun normalizedAssetName(value: String?): String? {
        // Legacy names are rewritten first, so "Avatar09Hamster" becomes "Avatar09"; names not in
        // the map pass through unchanged.
        val normalizedValue = sourceLegacyAssetNames[value] ?: value
        return when {
            normalizedValue in allAssetNames -> normalizedValue
            normalizedValue in allKeys -> keyToAssetName[normalizedValue]
            else -> null
        }
    }

    /**
     * Round-trips through the asset name, so any accepted form yields its key.
     */
    fun drawableKeyOrNull(value: String?): String? = normalizedAssetName(value)?.let(assetNameToKey::get)

    fun canonicalKeyOrNull(key: String?): String? = drawableKeyOrNull(key)

    fun canonicalKey(key: String?): String = canonicalKeyOrNull(key) ?: DEFAULT_KEY

    fun stableAssetName(seed: String): String {
        // djb2-style hash over the UTF-8 bytes, reduced as an unsigned value
        val hash = seed.encodeToByteArray().fold(5_381L) { value, byte ->
            value * 33 + (byte.toInt() and 0xFF)
        }
        // Long overflow just wraps, and reading it unsigned keeps the index nonnegative. Seed "a":
        // 5381*33+97 = 177670, mod 10 = 0, giving "Avatar01".
        return allAssetNames[(hash.toULong() % allAssetNames.size.toULong()).toInt()]
    }
}
