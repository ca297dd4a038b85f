/*
 * Holds one page of withdrawal records parsed by Gson, with each JSON key bound to its property
 * through SerializedName.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class WithdrawBean(
    @SerializedName("count")
    val count: Int,
    @SerializedName("list")
    val list: ArrayList<Item>,
    @SerializedName("page")
    val page: Int
) {
    /**
     * One record: money and stateStr stay strings as received, while state keeps the numeric code.
     */
    data class Item(
        @SerializedName("create_time")
        val createTime: Long,
        @SerializedName("money")
        val money: String,
        @SerializedName("state")
        val state: Int,
        @SerializedName("state_str")
        val stateStr: String,
        @SerializedName("tid")
        val tid: String
    )
}
