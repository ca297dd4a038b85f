/*
 * Holds one page of point records parsed from JSON, with each property bound by @SerializedName to
 * its JSON key.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

/**
 * 积分
 **/
data class RatingRecordBean(
    @SerializedName("count")
    val count: Int,
    @SerializedName("list")
    val list: ArrayList<Item>,
    @SerializedName("page")
    val page: Int
){
    /**
     * One record, with after, point and inoutType kept as raw integers; nothing here maps their
     * codes.
     */
    data class Item(
        @SerializedName("after")
        val after: Int,
        @SerializedName("create_date")
        val createDate: String,
        @SerializedName("create_time")
        val createTime: Long,
        @SerializedName("id")
        val id: Int,
        @SerializedName("inout_type")
        val inoutType: Int,
        @SerializedName("point")
        val point: Int,
        @SerializedName("remark")
        val remark: String,
        @SerializedName("user_id")
        val userId: Int
    )
}
