/*
 * Gson model of a home-page ad; property names differ from JSON keys, so each @SerializedName must
 * survive renames.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class AdHomePageBean(
    @SerializedName("image")
    val homePageImage: String,
    @SerializedName("is_show")
    val isShow: Boolean,
    @SerializedName("link")
    val homePagelink: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("title")
    val title: String
)
