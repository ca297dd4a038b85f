/*
 * Carries app release details parsed by Gson, and @Parcelize generates its Parcelable
 * implementation.
 */
package com.talribex.distributionedition.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * The JSON key is_forced fills forceUpdate, because the annotation binds the key, not the property
 * name.
 */
@Parcelize
data class VersionBean(
        @SerializedName("build")
        val build: Int,
        @SerializedName("content")
        val content: String,
        @SerializedName("link")
        val link: String,
        @SerializedName("is_forced")
        val forceUpdate: Boolean,
        @SerializedName("version")
        val version: String
) : Parcelable
