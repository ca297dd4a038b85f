// Stand-in for AMap 3D map SDK (com.amap.api.maps): not served here; only the members this app calls.
package com.amap.api.maps

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * The map of one MapView. Nothing is rendered from tiles: the view shows a plain background
 * (dark for the night type), the markers as image views at their projected points, the polylines
 * as drawn lines, and the info window of one marker above it. Calls from other threads are
 * carried out on the main thread, as the SDK allows them from any thread.
 */
class AMap internal constructor(private val mapView: MapView) {
    /**
     * Only stored: this stub draws no traffic layer, whereas the SDK overlays live traffic when it
     * is true.
     */
    var isTrafficEnabled = false
    var mapType = MAP_TYPE_NORMAL
        set(value) { field = value; ui { mapView.setBackgroundColor(if (value == MAP_TYPE_NIGHT) 0xFF1B1F2B.toInt() else 0xFFF2EFE9.toInt()) } }
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(39.90923, 116.397428), 10f); private set
    private val markers = ArrayList<Marker>()
    private val lines = ArrayList<Polyline>()
    /**
     * Returns every marker added and not removed, visible or not; the SDK returns only the markers
     * within the current screen.
     */
    val mapScreenMarkers: List<Marker> get() = ArrayList(markers)
    val polylines: List<Polyline> get() = ArrayList(lines)
    internal var infoWindowMarker: Marker? = null; private set
    private var infoWindow: View? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var infoWindowAdapter: InfoWindowAdapter? = null

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }
    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { infoWindowAdapter = adapter }

    fun addMarker(options: MarkerOptions): Marker {
        val view = ImageView(mapView.context)
        val marker = Marker(this, options, view)
        view.tag = marker
        view.translationZ = options.zIndex
        options.icon?.let { view.setImageResource(it.resId) }
        // Without a listener, or when it does not consume the tap, the info window opens.
        view.setOnClickListener { if (marker.isClickable && markerClickListener?.onMarkerClick(marker) != true) marker.showInfoWindow() }
        markers.add(marker)
        ui { mapView.addView(view, FrameLayout.LayoutParams(WRAP, WRAP)); place(marker) }
        return marker
    }

    fun addMarkers(options: ArrayList<MarkerOptions>, moveToCenter: Boolean): ArrayList<Marker> {
        val added = options.mapTo(ArrayList()) { addMarker(it) }
        if (moveToCenter && added.isNotEmpty()) {
            val bounds = LatLngBounds.builder().apply { added.forEach { include(it.position) } }.build()
            animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0))
        }
        return added
    }

    fun addPolyline(options: PolylineOptions) = Polyline(this, options).also { lines.add(it); mapView.postInvalidate() }

    /**
     * Jumps to the new position at once, with no animation, whereas the SDK moves the camera
     * gradually.
     */
    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.move(cameraPosition, mapView.width, mapView.height, mapView.resources.displayMetrics.density)
        ui { markers.forEach { place(it) } ; mapView.invalidate() }
    }

    internal fun remove(marker: Marker) {
        markers.remove(marker)
        ui { mapView.removeView(marker.view); if (infoWindowMarker == marker) showInfoWindow(null) }
    }

    internal fun remove(polyline: Polyline) { lines.remove(polyline); mapView.postInvalidate() }

    internal fun showInfoWindow(marker: Marker?) = ui {
        infoWindow?.let { mapView.removeView(it) }
        infoWindow = null
        infoWindowMarker = null
        if (marker == null || !marker.isInfoWindowEnable || marker !in markers) return@ui
        val view = infoWindowAdapter?.let { it.getInfoWindow(marker) ?: it.getInfoContents(marker) }
            ?: TextView(mapView.context).apply { text = listOfNotNull(marker.title, marker.snippet).joinToString("\n") }
        (view.parent as? ViewGroup)?.removeView(view)
        view.translationZ = Float.MAX_VALUE
        infoWindowMarker = marker
        infoWindow = view
        mapView.addView(view, FrameLayout.LayoutParams(WRAP, WRAP))
        place(marker)
    }

    /** Puts the marker's view (and its info window) at the marker's point, by its anchor. */
    internal fun place(marker: Marker) = ui {
        val p = toScreen(marker.position)
        val v = marker.view
        v.x = p.x - v.measuredWidth * marker.anchorU
        v.y = p.y - v.measuredHeight * marker.anchorV
        if (infoWindowMarker == marker) infoWindow?.let { it.x = p.x - it.measuredWidth / 2f; it.y = v.y - it.measuredHeight }
    }

    internal fun onLayout() = markers.forEach { place(it) }

    internal fun draw(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        for (line in lines.sortedBy { it.options.zIndex }) {
            paint.color = line.options.color
            paint.strokeWidth = line.options.width
            line.points.map { toScreen(it) }.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) }
        }
    }

    internal fun destroy() {
        markers.clear()
        lines.clear()
        infoWindowMarker = null
        infoWindow = null
        mapView.removeAllViews()
    }

    /** Web Mercator projection of the current camera onto the view. */
    private fun toScreen(p: LatLng): PointF {
        val scale = worldScale(cameraPosition.zoom, mapView.resources.displayMetrics.density)
        val t = cameraPosition.target
        return PointF(
            ((mercatorX(p) - mercatorX(t)) * scale + mapView.width / 2.0).toFloat(),
            ((mercatorY(p) - mercatorY(t)) * scale + mapView.height / 2.0).toFloat()
        )
    }

    internal fun ui(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_NIGHT = 3
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        internal fun mercatorX(p: LatLng) = (p.longitude + 180) / 360
        internal fun mercatorY(p: LatLng) = 0.5 - ln(tan(PI / 4 + Math.toRadians(p.latitude) / 2)) / (2 * PI)
        /** Pixels across the whole world at a zoom level (256 dp tiles). */
        internal fun worldScale(zoom: Float, density: Float) = 256.0 * density * 2.0.pow(zoom.toDouble())
    }
}

/**
 * None of these settings has any effect here, unlike the SDK, where they show or hide the zoom
 * controls, compass, scale bar and other widgets and turn gestures on or off.
 */
class UiSettings {
    var isZoomControlsEnabled = true
    var isCompassEnabled = false
    var isMyLocationButtonEnabled = false
    var isRotateGesturesEnabled = true
    var isScaleControlsEnabled = false
    var isTiltGesturesEnabled = true
    var isIndoorSwitchEnabled = true
    var logoBottomMargin = 0; private set
    /**
     * Only recorded: no logo is drawn in this stub.
     */
    fun setLogoBottomMargin(margin: Int) { logoBottomMargin = margin }
}
