/*
 * Holds a list of notices parsed by Gson, with a count and the notice entries. Each property is
 * read from the JSON key named in its @SerializedName.
 */
package com.talribex.distributionedition.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Built in Kotlin without a list argument, the list starts as an empty ArrayList.
 */
data class NoticeBean(
    @SerializedName("count")
    val count: Int,
    @SerializedName("list")
    val list: ArrayList<Item> = ArrayList()
) {
    @Parcelize
    data class Item(
        @SerializedName("agent_id")
        val agentId: Int,
        @SerializedName("check_status")
        val checkStatus: Int,
        @SerializedName("content")
        val content: String,
        @SerializedName("create_time")
        val createTime: Long,
        @SerializedName("end_time")
        val endTime: Int,
        @SerializedName("id")
        val id: String,
        @SerializedName("is_revoke")
        val isRevoke: Int,
        @SerializedName("refuse_reason")
        val refuseReason: String,
        @SerializedName("show_type")
        val showType: Int,
        @SerializedName("start_time")
        val startTime: Long,
        @SerializedName("target")
        val target: Int,
        @SerializedName("title")
        val title: String,
        val text: String
    ) : Parcelable
}
