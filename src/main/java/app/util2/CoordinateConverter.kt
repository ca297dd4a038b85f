/*
 * Shifts a WGS-84 point by two offsets, each a polynomial-plus-sine series evaluated relative to
 * longitude 105 and latitude 35. Each series result is turned into degrees by a factor that
 * depends on latitude, built from A and EE.
 */
package app.util2

import com.amap.api.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** GPS (WGS-84) to the GCJ-02 datum that AMap uses in China. */
object CoordinateConverter {
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    /** Points outside China are returned unchanged, as GCJ-02 applies only inside. */
    fun wgs84ToGcj02(latLng: LatLng): LatLng {
        val lat = latLng.latitude
        val lng = latLng.longitude
        // Only a latitude and longitude rectangle is tested; for a point outside it, the same
        // object is returned, not a copy.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return latLng
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        val dLat = transformLat(lng - 105.0, lat - 35.0) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        // Unlike dLat, the divisor for dLng holds cos(radLat), so the same series value gives a
        // larger longitude shift at higher latitudes.
        val dLng = transformLng(lng - 105.0, lat - 35.0) * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return LatLng(lat + dLat, lng + dLng)
    }

    /**
     * x and y are the offsets from 105 and 35; abs keeps sqrt defined for points west of 105.
     */
    private fun transformLat(x: Double, y: Double) = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y +
        0.2 * sqrt(abs(x)) + (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
        (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
        (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0

    private fun transformLng(x: Double, y: Double) = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y +
        0.1 * sqrt(abs(x)) + (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
        (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
        (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
}
