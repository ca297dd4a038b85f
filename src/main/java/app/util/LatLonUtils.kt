package app.util

import android.content.Context
import app.location.LocationTracker
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint

/** A point with a zero coordinate is no real fix (the SDKs give 0 for "unknown"). */
fun LatLonPoint.isInvalid() = latitude == 0.0 || longitude == 0.0

fun LatLonPoint.toLatLng() = LatLng(latitude, longitude)

fun LatLonPoint?.toLatLngOrNull() = this?.takeUnless { it.isInvalid() }?.toLatLng()

fun List<LatLonPoint>.toLatLngList() = map { it.toLatLng() }

/** The call form `LatLonUtils.isInvalid(point)` of the functions above. */
object LatLonUtils {
    fun isInvalid(latLng: LatLng) = latLng.latitude == 0.0 || latLng.longitude == 0.0
    fun isInvalid(point: LatLonPoint) = point.isInvalid()
    fun toLatLng(point: LatLonPoint) = point.toLatLng()
    fun toLatLngOrNull(point: LatLonPoint?) = point.toLatLngOrNull()
    fun toLatLngList(points: List<LatLonPoint>) = points.toLatLngList()

    /** Takes one fix now; LatLng(0, 0) when none comes. */
    suspend fun getCurrentLocation(context: Context): LatLng {
        val tracker = LocationTracker(context)
        return try { tracker.locate() ?: LatLng(0.0, 0.0) } finally { tracker.destroy() }
    }
}
