/*
 * Holds one delivery order parsed by Gson from snake_case JSON keys, and, being Parcelable through
 * @Parcelize, can travel between Android components inside an Intent or Bundle. Pickup (source)
 * and drop-off (target) each carry a text value plus separate latitude and longitude doubles.
 */
package com.talribex.distributionedition.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SendOrderBean(
    @SerializedName("dispatch_id")
    val dispatchId: String,
    @SerializedName("order_code")
    val orderCode: String,
    @SerializedName("order_type")
    val orderType: Int,
    @SerializedName("order_typename")
    val orderTypename: String,
    @SerializedName("tag")
    val tag: List<String>,
    @SerializedName("note")
    val note: String?,
    @SerializedName("source")
    val source: String,
    @SerializedName("source_lat")
    val sourceLat: Double,
    @SerializedName("source_lng")
    val sourceLng: Double,
    @SerializedName("target")
    val target: String,
    @SerializedName("target_lat")
    val targetLat: Double,
    @SerializedName("target_lng")
    val targetLng: Double,
    @SerializedName("pay")
    val pay: Int,
    @SerializedName("price")
    val price: Double,
    @SerializedName("require")
    val require: String?,
    @SerializedName("countdown")
    var countdown: Int = 60,
    val distance: Float,
    var startDistance: Float,
    @SerializedName("premium_id")
    var premiumId: Int = 0,
    @SerializedName("premium_price")
    var premiumPrice: Double,
) : Parcelable
