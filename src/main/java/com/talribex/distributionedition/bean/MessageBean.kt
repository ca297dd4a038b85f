/*
 * Gson model of a message page: a total count plus a list of message items, with the list
 * defaulting to an empty ArrayList.
 */
package com.talribex.distributionedition.bean

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class MessageBean(
    @SerializedName("count")
    val count: Int,
    @SerializedName("list")
    val list: ArrayList<Item> = ArrayList()
) {
    /**
     * Each item holds a title, a message, content, a type string and a creation time stored as a
     * Long. The data field stays as an untyped JsonElement, so the caller must decode it.
     */
    data class Item(
        @SerializedName("action")
        val action: Boolean = false,
        @SerializedName("content")
        val content: String,
        @SerializedName("create_time")
        val createTime: Long,
        @SerializedName("message")
        val message: String,
        @SerializedName("title")
        val title: String,
        @SerializedName("type")
        val type: String,
        @SerializedName("data")
        val data: JsonElement
    )
}
