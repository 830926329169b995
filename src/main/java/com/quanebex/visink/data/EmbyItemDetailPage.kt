/*
 * Holds the item-detail list Gson maps from the "Items" field, null when absent.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

internal data class EmbyItemDetailPage(@SerializedName("Items") val items: List<EmbyItemDetail>? = null)
