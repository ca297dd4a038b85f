// Stand-in for AMap 3D map SDK (com.amap.api.maps): not served here; only the members this app calls.
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import kotlin.math.log2
import kotlin.math.min

/** A camera change: maps the current position (and the view's size in px and density) to the new one. */
class CameraUpdate internal constructor(internal val move: (CameraPosition, Int, Int, Float) -> CameraPosition)

object CameraUpdateFactory {
    /** A null target keeps the current centre. */
    @JvmStatic
    fun newLatLngZoom(target: LatLng?, zoom: Float) = CameraUpdate { cam, _, _, _ -> CameraPosition(target ?: cam.target, zoom) }

    /** Centres the bounds and picks the largest zoom (3..20) that fits them inside the padding. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { cam, w, h, density ->
        val sw = bounds.southwest
        val ne = bounds.northeast
        val centre = LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2)
        val dx = AMap.mercatorX(ne) - AMap.mercatorX(sw)
        val dy = AMap.mercatorY(sw) - AMap.mercatorY(ne)
        val zoom = if (w <= 2 * padding || h <= 2 * padding || (dx <= 0 && dy <= 0)) cam.zoom
        else log2(min((w - 2 * padding) / dx, (h - 2 * padding) / dy) / AMap.worldScale(0f, density)).toFloat().coerceIn(3f, 20f)
        CameraPosition(centre, zoom)
    }
}
