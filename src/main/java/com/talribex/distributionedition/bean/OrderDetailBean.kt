package com.talribex.distributionedition.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One order as `/v1/order/orderdetail` sends it; the detail screens pass it on as a Parcelable.
 * Every field has a default, so Gson uses the no-argument constructor and a missing key keeps it.
 * Times are epoch seconds.
 */
@Parcelize
data class OrderDetailBean(
    val order_id: String = "",
    val order_code: String = "",
    val order_state: Int = 0,
    val order_type: Int = 0,
    val order_typename: String? = null,
    val order_sourcename: String? = null,
    val order_name: String = "",
    val goods: String = "",
    val note: String? = null,
    val require: String? = null,
    val tag: List<String>? = null,
    val pay: Int = 0,
    val price: Double = 0.0,
    val collect_price: Double = 0.0,
    val pre_price: Double = 0.0,
    val premium_id: Int = 0,
    val premium_price: Double = 0.0,
    val premium_pay_status: Boolean = false,
    val is_need_photo: Boolean = false,
    val re_order: Int = 0,
    val repay_order: Int = 0,
    val distance: Float = 0f,
    val source: String = "",
    val source_number: String = "",
    val source_person: String = "",
    val source_phone: String = "",
    val source_lat: Double = 0.0,
    val source_lng: Double = 0.0,
    val target: String = "",
    val target_number: String = "",
    val target_person: String = "",
    val target_phone: String = "",
    val target_lat: Double = 0.0,
    val target_lng: Double = 0.0,
    val pre_time: String? = null,
    val create_time: Long = 0,
    val hope_time: Long = 0,
    val receive_time: Long = 0,
    val arrive_time: Long = 0,
    val pickup_time: Long = 0,
    val delivery_time: Long = 0,
    val finsh_time: Long = 0,
    val is_timeout: Boolean = false,
    val timeout_second: Int = 0
) : Parcelable
