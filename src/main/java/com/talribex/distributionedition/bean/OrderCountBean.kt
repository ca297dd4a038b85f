/*
 * Holds counts and URLs read from JSON by Gson, with each property bound to the snake_case key
 * named in its SerializedName annotation.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable lets the whole object pass through Java serialization; bangNum and mapNum arrive as
 * strings, while the other three counts are parsed as integers.
 */
data class OrderCountBean(

    @SerializedName("normal_num")
    val normalNum: Int,
    @SerializedName("received_num")
    val receivedNum: Int,
    @SerializedName("extra_num")
    val extraNum: Int,

    @SerializedName("auth_url")
    val authUrl: String,

    @SerializedName("webview")
    val webView: List<WebViewBean>,


    @SerializedName("bang_url")
    val bangUrl: String,

    @SerializedName("bang_num")
    val bangNum: String,

    @SerializedName("map_url")
    val mapUrl: String,

    @SerializedName("map_num")
    val mapNum: String,


) : Serializable
