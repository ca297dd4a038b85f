// Stand-in for AMap 3D map SDK (com.amap.api.maps): not served here; only the members this app calls.
package com.amap.api.maps

import com.amap.api.maps.model.LatLng
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object AMapUtils {
    /** Great-circle (haversine) distance in metres. */
    @JvmStatic
    fun calculateLineDistance(a: LatLng, b: LatLng): Float {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(Math.toRadians(b.longitude - a.longitude) / 2).pow(2)
        return (2 * 6371008.8 * asin(sqrt(h))).toFloat()
    }
}
