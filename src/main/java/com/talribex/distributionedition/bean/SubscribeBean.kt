/*
 * Gson-mapped model of a subscription list: SubscribeBean holds Items, and each Item holds its
 * Equipment list. Item and Equipment are Parcelable through @Parcelize, so they can travel in an
 * Intent or Bundle, while the outer wrapper cannot. Equipment.num is the only mutable property, so
 * a quantity can be edited in place after parsing.
 */
package com.talribex.distributionedition.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

data class SubscribeBean(
    // 清单
    @SerializedName("list")
    val list: ArrayList<Item>,

    ) {

    @Parcelize
    data class Item(
        // 行政区划代码
        @SerializedName("adcode")
        val adCode: Int,
        // 地址
        @SerializedName("address")
        val address: String,
        // 代理商id
        @SerializedName("agent_id")
        val agentId: Int,
        // 总金额
        @SerializedName("amount")
        val amount: Int,
        // 联系人
        @SerializedName("contact_name")
        val contactName: String,
        // 联系电话
        @SerializedName("contact_phone")
        val contactPhone: String,
        // 日期
        @SerializedName("date")
        val date: String,
        // 设备
        @SerializedName("equipment")
        val equipment: ArrayList<Equipment>,
        // id
        @SerializedName("id")
        val id: Int,
        // 标签
        @SerializedName("label")
        val label: String,
        // 限额
        @SerializedName("limit")
        val limit: Int,
        // 时间
        @SerializedName("time")
        val time: String,
        @SerializedName("uid")
        val uid: String?,
        // 创建时间
        @SerializedName("create_time")
        val createTime: String?,
        // 更新时间
        @SerializedName("update_time")
        val updateTime: String?,
    ) : Parcelable {
        /**
         * Because num is a var and part of the data-class equals and hashCode, changing it alters
         * equality for this same instance wherever it is referenced.
         */
        @Parcelize
        data class Equipment(
            @SerializedName("buy")
            val buy: Int,
            // 设备id
            @SerializedName("equip_id")
            val equipId: Int,
            // id
            @SerializedName("id")
            val id: Int,
            // 图片
            @SerializedName("image")
            val image: String,
            // 图片
            @SerializedName("img")
            val img: String,
            // 名称
            @SerializedName("name")
            val name: String,
            // 数量
            @SerializedName("num")
            var num: Int,
            // 价格
            @SerializedName("price")
            val price: Double,
            // 库存
            @SerializedName("stock")
            val stock: Int,
        ) : Parcelable
    }
}
