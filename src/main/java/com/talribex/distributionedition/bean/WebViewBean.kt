/*
 * Holds title, icon and url strings that Gson fills from the matching JSON keys.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class WebViewBean(
        @SerializedName("title")
        val title: String,
        @SerializedName("icon")
        val icon: String,
        @SerializedName("url")
        val url: String
)
