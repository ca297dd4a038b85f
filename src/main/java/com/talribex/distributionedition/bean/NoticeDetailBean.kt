/*
 * Carries one notice's fields as parsed by Gson. Each property comes from the JSON key given in
 * its @SerializedName.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

/**
 * Unlike NoticeBean.Item, this type is not Parcelable and has source where Item has text. It also
 * types id and createTime as Int and endTime as Long.
 */
data class NoticeDetailBean(
    @SerializedName("agent_id")
    val agentId: Int,
    @SerializedName("check_status")
    val checkStatus: Int,
    @SerializedName("content")
    val content: String,//内容
    @SerializedName("create_time")
    val createTime: Int,
    @SerializedName("end_time")
    val endTime: Long,
    @SerializedName("id")
    val id: Int,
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
    @SerializedName("source")
    val source: String
)
