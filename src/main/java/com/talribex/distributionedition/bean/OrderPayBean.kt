/*
 * Carries one order's summary, mapped by Gson from JSON keys such as order_code and create_time.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

/**
 * Only orderName is nullable, so a null there is allowed; price stays a string, and createTime is
 * kept as a raw Long.
 */
data class OrderPayBean(
    @SerializedName("create_time")
    val createTime: Long,
    @SerializedName("image")
    val image: String,
    @SerializedName("order_code")
    val orderCode: String,
    @SerializedName("order_name")
    val orderName: String?,
    @SerializedName("order_type")
    val orderType: Int,
    @SerializedName("price")
    val price: String,
    @SerializedName("type_name")
    val typeName: String,
    @SerializedName("weight")
    val weight: Int
)
