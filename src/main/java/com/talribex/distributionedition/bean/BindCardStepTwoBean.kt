/*
 * Holds four strings that Gson maps from the JSON keys bankcode, bankname, name and phone;
 * @Parcelize generates the Parcelable code.
 */
package com.talribex.distributionedition.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BindCardStepTwoBean(
    @SerializedName("bankcode")
    val bankCode: String,
    @SerializedName("bankname")
    val bankName: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("phone")
    val phone: String
) : Parcelable
