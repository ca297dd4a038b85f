/*
 * Builds outgoing socket messages that Gson serializes under the keys in @SerializedName.
 * SocketSendBean wraps a generic data payload with the sender uid and app id, and its nested
 * classes are payloads, each tagged by its own default cmd_type.
 */
package com.talribex.distributionedition.bean

import android.os.Build
import app.location.LocationTracker
import com.google.gson.annotations.SerializedName

data class SocketSendBean<T>(
        @SerializedName("type")
        val type: String = "cmd",
        @SerializedName("appid")
        val appId: String = "100030",
        @SerializedName("uid")
        var uid: String,
        @SerializedName("data")
        val data: T
) {
    data class LocationInfo(
            @SerializedName("appid")
            val appId: String = "100030",
            @SerializedName("cmd_type")
            val cmdType: Int = 101,
            @SerializedName("info")
            val info: String = "Android:" + Build.PRODUCT + ",OS:" + Build.VERSION.SDK_INT,
            @SerializedName("lat")
            var lat: Double = LocationTracker.getLastLocation()?.latitude ?: 0.0,
            @SerializedName("lng")
            var lng: Double = LocationTracker.getLastLocation()?.longitude ?: 0.0,
            @SerializedName("lm_id")
            var lmId: String?,
            @SerializedName("name")
            var name: String?,
            @SerializedName("speed")
            val speed: String = "0",
            @SerializedName("uid")
            var uid: String,
            @SerializedName("url")
            val url: String = "",
            @SerializedName("version")
            var version: String
    )

    /**
     * Reports foreground state as an Int, 0 unless set.
     */
    data class AppStatusInfo(
            @SerializedName("cmd_type")
            val cmdType: Int = 102,
            @SerializedName("isForeground")
            var isForeground: Int = 0
    )
}
