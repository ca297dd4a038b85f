// Stand-in for AMap 3D map SDK (com.amap.api.maps.model): not served here; only the members this app calls.
package com.amap.api.maps.model

import android.widget.ImageView
import com.amap.api.maps.AMap

/** A GCJ-02 coordinate in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    class Builder {
        private val points = ArrayList<LatLng>()
        fun include(p: LatLng) = apply { points.add(p) }
        fun build() = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
        )
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * Only target and zoom: the SDK's CameraPosition also carries tilt and bearing.
 */
data class CameraPosition(val target: LatLng, val zoom: Float)

/** An icon drawn from a drawable resource. */
class BitmapDescriptor(val resId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resId: Int) = BitmapDescriptor(resId)
}

class MarkerOptions {
    var position: LatLng? = null; private set
    var title: String? = null; private set
    var icon: BitmapDescriptor? = null; private set
    var anchorU = 0.5f; private set
    var anchorV = 1f; private set
    var zIndex = 0f; private set
    var isInfoWindowEnable = true; private set

    fun position(p: LatLng) = apply { position = p }
    fun title(t: String?) = apply { title = t }
    fun icon(i: BitmapDescriptor?) = apply { icon = i }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun zIndex(z: Float) = apply { zIndex = z }
    fun infoWindowEnable(enabled: Boolean) = apply { isInfoWindowEnable = enabled }
}

/** A marker is shown as an image view inside the MapView, placed at its position. */
class Marker internal constructor(private val map: AMap, options: MarkerOptions, val view: ImageView) {
    val anchorU = options.anchorU
    val anchorV = options.anchorV
    var position: LatLng = options.position!!
        set(value) { field = value; map.place(this) }
    var title: String? = options.title
    var snippet: String? = null
    var isClickable = true
    var `object`: Any? = null
    var isInfoWindowEnable = options.isInfoWindowEnable; private set
    val isInfoWindowShown get() = map.infoWindowMarker == this

    /**
     * Sets the view's rotation, which turns clockwise; the SDK measures this angle
     * counterclockwise from north.
     */
    fun setRotateAngle(angle: Float) = map.ui { view.rotation = angle }
    fun setInfoWindowEnable(enabled: Boolean) {
        isInfoWindowEnable = enabled
        if (!enabled) hideInfoWindow()
    }
    fun showInfoWindow() = map.showInfoWindow(this)
    fun hideInfoWindow() { if (isInfoWindowShown) map.showInfoWindow(null) }
    fun remove() = map.remove(this)
}

class PolylineOptions {
    val points = ArrayList<LatLng>()
    var width = 10f; private set
    var color = 0xFF000000.toInt(); private set
    var zIndex = 0f; private set

    fun addAll(p: Iterable<LatLng>) = apply { points.addAll(p) }
    fun width(w: Float) = apply { width = w }
    fun color(c: Int) = apply { color = c }
    fun zIndex(z: Float) = apply { zIndex = z }
}

class Polyline internal constructor(private val map: AMap, val options: PolylineOptions) {
    val points: List<LatLng> get() = options.points
    fun remove() = map.remove(this)
}
