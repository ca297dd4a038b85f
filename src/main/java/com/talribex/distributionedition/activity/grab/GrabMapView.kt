/*
 * Shows an order on an AMap map inside the grab_map_view layout. Construction creates the map in
 * the host activity and puts position and distance markers at the last known location. refreshMap
 * then adds start and end pins, optionally draws a riding route fetched off the main thread, and
 * fits the camera around the known points. The straight-line distance from the current location to
 * the start pin goes to DistanceCallback and into the distance marker's info window. Callers can
 * call moveMarkersToCurrent and updateInfoWindow again to follow location changes, and both rely
 * on markers created by initMap and refreshMap.
 */
package com.talribex.distributionedition.activity.grab

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.dialog.MapLifecycleBinder
import app.location.LocationTracker
import app.util.LatLonUtils
import app.util.dpToPx
import app.util.dpToPxRounded
import app.util.formatDistanceCn
import app.util.getContextColor
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.RouteSearch
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.OrderDetailBean
import app.config.ResourcesConfigStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 抢单大厅的地图碎片。
 */
class GrabMapView(
    context: Context?,
    data: OrderDetailBean,
    callback: DistanceCallback
) : View(context) {
    /**
     * 回调接口。
     */
    fun interface DistanceCallback {
        /**
         * 成功时的回调。
         */
        fun onSuccess(distance: String)
    }

    /**
     * 地图实例。
     */
    private lateinit var aMap: AMap

    /**
     * 视图。
     */
    var mView: View = LayoutInflater.from(context).inflate(R.layout.grab_map_view, null)

    /**
     * 订单实体。
     */
    private var order: OrderDetailBean? = data

    /**
     * 起点。
     */
    private var startMarker: Marker? = null

    /**
     * 终点。
     */
    private var endMarker: Marker? = null

    /**
     * 位置的图标。
     */
    private var positionMarker: Marker? = null

    /**
     * 距离的图标。
     */
    private var distanceMarker: Marker? = null

    /**
     * 路径。
     */
    private var routeLine: Polyline? = null

    /**
     * 上下文。
     */
    private var context: Context? = context

    /**
     * 回调接口。
     */
    private var callback: DistanceCallback? = callback

    /**
     * 获取视图。
     */
    fun getView(): View? {
        return mView
    }


    /**
     * Declared above the init block, so it already exists when initMap runs during construction.
     */
    private val mapHelper = MapLifecycleBinder()

    /**
     * 创建地图并添加图钉、移动镜头。
     */
    private fun initMap() {
        // The context given to the constructor must be an AppCompatActivity, otherwise this cast
        // throws.
        val context = this.context as AppCompatActivity

        val mapContainer = mView.findViewById<FrameLayout>(R.id.UI_Grab_Map)
        aMap = mapHelper.createMapInActivity(context, mapContainer)
        // The order of these calls matters. moveMarkersToCurrent does nothing until distanceMarker
        // exists, and every step needs the aMap assigned on the line above.
        addPositionMarkers(LocationTracker.getLastLocation())
        moveCameraToCurrent()
        moveMarkersToCurrent()
        refreshMap()
    }

    /**
     * 查询路线。
     */
    private suspend fun queryRoutePoints(start: LatLonPoint, end: LatLonPoint): List<LatLng>? {
        // Returns null without searching whenever either point passes LatLonUtils.isInvalid. The
        // search runs on the IO dispatcher because calculateRideRoute blocks.
        return if (LatLonUtils.isInvalid(start) || LatLonUtils.isInvalid(end)) null
        else withContext(Dispatchers.IO) {
            val routeSearch = RouteSearch(context!!)
            val query = RouteSearch.RideRouteQuery(RouteSearch.FromAndTo(start, end))
            val result = try {
                routeSearch.calculateRideRoute(query)
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            } ?: return@withContext null
            val routePoints = arrayListOf<LatLng>()
            // Only the first path of the result is used, and its steps' polylines are appended in
            // order to form one point list.
            result.paths[0].steps.forEach {
                val points = LatLonUtils.toLatLngList(it.polyline)
                routePoints.addAll(points)
            }
            return@withContext routePoints
        }

    }

    /**
     * 计算当前位置与目标位置之间的距离。
     */
    private fun distanceTo(targetPoint: LatLng): String {
        // The !! throws when there is no last location, which is why updateInfoWindow checks
        // hasLocation first. The distance is a straight line in meters, not along the route.
        val latLng = LocationTracker.getLastLocation()!!
        return AMapUtils.calculateLineDistance(latLng, targetPoint).formatDistanceCn()
    }

    /**
     * 初始化地图。
     * */
    init {
        // 初始化地图。
        initMap()
    }

    /**
     * 添加位置图钉。
     */
    private fun addPositionMarkers(latLng: LatLng?) {
        // With no location neither marker is created, so moveMarkersToCurrent and updateInfoWindow
        // later have no distance marker to act on.
        if (latLng == null) return
        run {
            // 位置的图标。
            val options = MarkerOptions()
            options.position(latLng)
            options.anchor(.5f, .5f)
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_position_icon))
            positionMarker = aMap.addMarker(options)
            // 距离的图标。
            val distanceOptions = MarkerOptions()
            distanceOptions.position(latLng)
            distanceOptions.anchor(.5f, .5f)
            distanceOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_distance_icon))
            distanceMarker = aMap.addMarker(distanceOptions)
            // 禁用点击事件。
            positionMarker?.isClickable = false
            distanceMarker?.isClickable = false
        }
    }

    /** 更新信息视图。 */
    @SuppressLint("SuspiciousIndentation")
    fun updateInfoWindow(onlyUpdatePosition: Boolean = false) {
        // 没有位置信息时不更新。
        if (!LocationTracker.hasLocation()) return
        // The distance is measured to the start pin, so nothing is shown until addSourceMarker has
        // created it.
        startMarker ?: return

        // With onlyUpdatePosition true the distance is not recomputed and the callback is not
        // called, so the existing title and snippet are simply shown again.
        if (!onlyUpdatePosition) {
            val startLatLng = startMarker!!.position
            val calculateDistance = distanceTo(startLatLng)
            callback?.onSuccess(calculateDistance)
            distanceMarker?.title = "距起点"
            distanceMarker?.snippet = calculateDistance
        }
        distanceMarker?.showInfoWindow()
    }

    /** 更新图标位置。 */
    fun moveMarkersToCurrent() {
        if (distanceMarker != null) {
            // Both markers move together, and only when the distance marker's position differs
            // from the last location.
            if (distanceMarker?.position != LocationTracker.getLastLocation()) {
                with(aMap) {
                    distanceMarker?.position = LocationTracker.getLastLocation()!!
                    positionMarker?.position = LocationTracker.getLastLocation()!!
                }
            }
        }
    }

    /** 添加目的地的图钉。 */
    private fun addTargetMarker(endLatLonPoint: LatLonPoint, target: String?) {
        // An invalid point or a null or blank target name skips the pin, and endMarker then stays
        // null.
        if (!LatLonUtils.isInvalid(endLatLonPoint) && !target.isNullOrBlank()) {
            val options = MarkerOptions()
            options.position(LatLonUtils.toLatLng(endLatLonPoint))
            // Anchor (0.5, 1) puts the pin's bottom center on the point. zIndex 1 keeps the end
            // pin below the start pin, which uses 2.
            options.anchor(.5f, 1f)
            options.zIndex(1f)
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_finish_marker))
            options.infoWindowEnable(false)
            endMarker = aMap.addMarker(options)
            // 禁用点击事件。
            endMarker?.isClickable = false
            endMarker?.title = target
        }
    }

    /** 将镜头移动到当前位置。 */
    private fun moveCameraToCurrent() {
        // Zoom 16 on the last location. refreshMap, called right after this in initMap, starts a
        // bounds animation of its own.
        aMap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(LocationTracker.getLastLocation(), 16f)
        )
    }

    /**
     * 绘制路线。
     */
    private fun drawRoute(list: List<LatLng>) {
        // Nothing is drawn when context is null. The 5dp width is converted to pixels, and the
        // line shares zIndex 1 with the end pin.
        val context = context ?: return
        routeLine = aMap.addPolyline(
            PolylineOptions()
                .addAll(list)
                .zIndex(1f)
                .width(5f.dpToPx())
                .color(context.getContextColor(R.color.colorAccent))
        )
    }

    /**
     * 添加起点的图钉。
     */
    private fun addSourceMarker(startLatLonPoint: LatLonPoint, source: String?) {
        if (!LatLonUtils.isInvalid(startLatLonPoint) && !source.isNullOrBlank()) {
            val options = MarkerOptions()
            options.position(LatLonUtils.toLatLng(startLatLonPoint))
            options.anchor(.5f, 1f)
            options.zIndex(2f)
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_start_marker))
            options.infoWindowEnable(false)
            startMarker = aMap.addMarker(options)
            // 禁用点击事件。
            startMarker?.isClickable = false
            startMarker?.title = source
        }
    }

    /**
     * 更新地图视图。
     */
    private fun updateMapView() {
        val sourceLatLonPoint =
            LatLonPoint(order!!.source_lat!!.toDouble(), order!!.source_lng!!.toDouble())
        val targetLatLonPoint =
            LatLonPoint(order!!.target_lat!!.toDouble(), order!!.target_lng!!.toDouble())
        // Pins and route are added only while none of the three exists, so later refreshMap calls
        // just refit the camera instead of adding duplicate pins.
        if (routeLine == null && startMarker == null && endMarker == null) {
            addSourceMarker(sourceLatLonPoint, order!!.source)
            addTargetMarker(targetLatLonPoint, order!!.target)
            // 开关是否显示路线。
            val resConfig = ResourcesConfigStore.getConfig()!!
            // A config value of 1 turns the route line on, and any other value leaves only the
            // pins.
            if (resConfig.line == 1) {
                // The route query runs in a coroutine so the refresh does not wait for it; the
                // route is drawn on the main thread when the result arrives.
                GlobalScope.launch(Dispatchers.Main) {
                    // 查询两点间的骑行路线。
                    val points =
                        queryRoutePoints(sourceLatLonPoint, targetLatLonPoint)
                    // A null result, from an invalid point or a failed search, or an empty list
                    // draws no line and leaves routeLine null.
                    if (!points.isNullOrEmpty()) {
                        drawRoute(points)
                    }
                }
            }
        }
        // 定位到范围内。
        val builder = LatLngBounds.builder()
        LocationTracker.getLastLocation()?.let {
            builder.include(it)
        }
        LatLonUtils.toLatLngOrNull(sourceLatLonPoint)?.let { builder.include(it) }
        LatLonUtils.toLatLngOrNull(targetLatLonPoint)?.let { builder.include(it) }
        aMap.animateCamera(
            CameraUpdateFactory.newLatLngBounds(
                builder.build(),
                80.dpToPxRounded()
            )
        )
    }

    /** 刷新地图。 */
    fun refreshMap() {
        // updateMapView runs first because updateInfoWindow needs startMarker, which updateMapView
        // creates on the first call.
        updateMapView()
        updateInfoWindow()
    }

}
