/*
 * Gson model of an ad: an image string and its link.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class AdBean(
    @SerializedName("image")
    val image: String,
    @SerializedName("link")
    val link: String
)
