/*
 * Gson-mapped Id and Name pair, both null by default.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class NamedItem(@SerializedName("Id") val id: String? = null, @SerializedName("Name") val name: String? = null)
