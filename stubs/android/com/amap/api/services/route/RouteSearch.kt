// Stand-in for AMap search SDK (com.amap.api.services.route): not served here; only the members this app calls.
package com.amap.api.services.route

import android.content.Context
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint

/**
 * Ride routes without AMap's route service: one path of one step, the straight segment between
 * the two points, with its distance computed (metres) and a duration at riding speed.
 */
class RouteSearch @Throws(AMapException::class) constructor(context: Context?) {

    @Throws(AMapException::class)
    fun calculateRideRoute(query: RideRouteQuery): RideRouteResult {
        val from = query.fromAndTo.from
        val to = query.fromAndTo.to
        val distance = AMapUtils.calculateLineDistance(LatLng(from.latitude, from.longitude), LatLng(to.latitude, to.longitude))
        val step = RideStep(listOf(from, to), distance)
        return RideRouteResult(listOf(RidePath(listOf(step), distance, (distance / RIDE_SPEED).toLong())))
    }

    class FromAndTo(val from: LatLonPoint, val to: LatLonPoint)

    class RideRouteQuery(val fromAndTo: FromAndTo)

    companion object {
        /** Metres per second (15 km/h). */
        private const val RIDE_SPEED = 15000f / 3600
    }
}

class RideRouteResult(val paths: List<RidePath>)

class RidePath(val steps: List<RideStep>, val distance: Float, val duration: Long)

class RideStep(val polyline: List<LatLonPoint>, val distance: Float)
