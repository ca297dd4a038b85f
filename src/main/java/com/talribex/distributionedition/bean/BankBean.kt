/*
 * Bank record read from JSON by Gson and passed between Android components as a Parcelable.
 */
package com.talribex.distributionedition.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BankBean(
    @SerializedName("bankImg")
    val bankImg: String,
    @SerializedName("bankName")
    val bankName: String,
    @SerializedName("code")
    val code: String,
    @SerializedName("create_time")
    val createTime: Long,
    @SerializedName("enable")
    val enable: Int,
    @SerializedName("helper_id")
    val helperId: Int?,
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("bankType")
    val bankType: String?,
    @SerializedName("phone")
    val phone: String
) : Parcelable
