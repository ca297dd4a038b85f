/*
 * Card data from the first bind-card step; name and code are var, so callers can set them after
 * parsing.
 */
package com.talribex.distributionedition.bean

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BindCardStepOneBean(
    @SerializedName("bank")
    val bank: String?,//银行信息
    @SerializedName("bankImg")
    val bankImg: String,
    @SerializedName("bankName")
    val bankName: String,
    @SerializedName("cardType")
    val cardType: String?,
    @SerializedName("cardTypeName")
    val cardTypeName: String?,
    @SerializedName("validated")
    val validated: Boolean?, //是否认证

    @Expose(serialize = false, deserialize = false)
    var name: String,  //真实姓名

    @Expose(serialize = false, deserialize = false)
    var code: String
) : Parcelable
