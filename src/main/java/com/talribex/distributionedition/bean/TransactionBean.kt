/*
 * Gson decodes a paged JSON response into TransactionBean, an ArrayList of Item entries plus the
 * page and entry totals; note that the JSON key "page" fills the property pages.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * 账单统计
 */
data class TransactionBean(
        @SerializedName("list")
        val list: ArrayList<Item>,
        @SerializedName("page")
        val pages: Int,// 总页数
        @SerializedName("count")
        val count: Int  // 总条目数
) {
    /**
     * One list entry, where totalFee is read from a JSON number into a Double, unlike the String
     * money fields of TransactionDetailBean.
     */
    data class Item(
            @SerializedName("id")
            val id: String,
            @SerializedName("total_fee")
            val totalFee: Double,
            @SerializedName("inout_type")
            val inoutType: Int,
            @SerializedName("remark")
            val remark: String,// 流水描述
            @SerializedName("create_time")
            val createTime: Long,
            @SerializedName("type_str")
            val typeStr: String,
            @SerializedName("fee_type")
            val feeType: String
    )
}
