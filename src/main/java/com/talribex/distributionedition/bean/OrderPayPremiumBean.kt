/*
 * Describes a payment record for an order, parsed by Gson from snake_case JSON keys.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

/**
 * The creation moment appears twice, as the createDate string and the createTime number;
 * payQrcode, paySource and payStatus hold the payment details as sent.
 */
data class OrderPayPremiumBean(
    @SerializedName("create_date")
    val createDate: String,
    @SerializedName("create_time")
    val createTime: Long,
    @SerializedName("order_code")
    val orderCode: String,
    @SerializedName("pay_qrcode")
    val payQrcode: String,
    @SerializedName("pay_source")
    val paySource: Int,
    @SerializedName("pay_status")
    val payStatus: Int,
    @SerializedName("price")
    val price: String,
    @SerializedName("remark")
    val remark: String
)
