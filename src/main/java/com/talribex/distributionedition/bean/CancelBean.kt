/*
 * Wraps one string, read by Gson from the key bankImg, made Parcelable by @Parcelize.
 */
package com.talribex.distributionedition.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CancelBean(
    @SerializedName("bankImg")
    val bankImg: String
) : Parcelable
