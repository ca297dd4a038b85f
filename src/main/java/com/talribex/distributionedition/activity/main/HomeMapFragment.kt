/*
 * Shows a map with the rider's position and one marker per order, and keeps a summary label of
 * order counts up to date. The map is created through MapLifecycleBinder in initView and destroyed
 * in onDestroyView after all markers are removed. Orders are read from the hosting MainActivity
 * when the fragment is shown again, or when state is restored without the location flag. Tapping
 * an order marker opens OrderDetailActivity with the marker title as order code. Counts arrive in
 * a restored bundle or as RECEIVED_ORDER_NUM bus events on the main thread, which needs the
 * EventBus registration made in onCreate.
 */
package com.talribex.distributionedition.activity.main

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.dialog.MapLifecycleBinder
import app.dialog.MessageDialog
import app.location.LocationTracker
import app.order.OrderType
import app.util.ActionCheck
import app.util.LocationFragmentAction
import app.util.LocationFragmentFallback
import app.util.LogLevel
import app.util.LogUtil
import app.util.hasAllPermissionsInContext
import app.util.locationPermissions
import app.util.showFragmentLocationDialog
import app.util.parseColorHex
import event.BusEvent
import event.EventType
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.quadera.lib.activity.StaticFragment
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.bean.OrderBean
import com.talribex.distributionedition.bean.OrderCountBean
import permission.PermissionRequester
import java.util.ArrayList
import java.util.LinkedList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeMapFragment : StaticFragment() {

    override fun getLayoutId() = R.layout.fragment_home_map

    /**
     * Assigned in initView; the click, permission and restore paths that use it assume initView
     * has already run.
     */
    private lateinit var map: AMap

    private val mapHelper = MapLifecycleBinder()

    /**
     * The single marker for the current position; addLocationMarker creates it once, later calls
     * only move it, and onDestroyView nulls it.
     */
    private var locationMarker: Marker? = null

    /**
     * Markers for the order list now shown; showOrderMarkers replaces them as a whole, removing
     * each from the map before clearing the list.
     */
    private val orderMarkers = LinkedList<Marker>()

    override fun initView() {
        map = mapHelper.createMapInFragment(this, requireView().findViewById(R.id.UI_Map))
        // Returning true consumes the click. Order markers carry order_code as their title and the
        // location marker is not clickable, so the title passed on here is an order code.
        map.setOnMarkerClickListener { marker ->
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra("orderCode", marker.title)
            startActivity(intent)
            true
        }

        requireView().findViewById<ImageButton>(R.id.UI_Location).setOnClickListener(this)
        // Without a fix the camera and order markers wait until state is restored or the fragment
        // is shown again.
        if (LocationTracker.hasLocation()) {
            LogUtil.log("initMainPage LocationTracker.hasLocation() refreshLocation", "HomeMapFragment", LogLevel.ERROR)
            moveToCurrentLocation()
            loadOrders()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus throws when a subscriber registers twice, so the check guards against a
        // repeated onCreate on the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onCreate, not with the view lifecycle.
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        if (v == requireView().findViewById<ImageButton>(R.id.UI_Location)) {
            // With permission the camera jumps to the last fix at zoom 16; without it the user is
            // asked first.
            if (hasAllPermissionsInContext(context!!, locationPermissions)) {
                // Without a fix yet the camera stays where it is.
                LocationTracker.getLastLocation()?.let { map.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 16f)) }
            } else {
                showLocationPermissionDialog()
            }
        }
    }

    /**
     * Only the right-hand button starts the runtime request. A denial goes to
     * LocationFragmentAction and a permanent denial to LocationFragmentFallback, and both receive
     * openSettings, which shows the fragment's location dialog. Once granted, the camera moves to
     * the last fix if there is one.
     */
    private fun showLocationPermissionDialog() {
        MessageDialog(context!!)
            .setContent("检测到定位权限未打开，无法获取位置信息，将会影响骑手派单系统，请优先打开")
            .setLeftButton("稍后再说") { dismiss() }
            .setRightButton("申请权限") {
                dismiss()
                val fragment = this@HomeMapFragment
                val openSettings: () -> Unit = { fragment.showFragmentLocationDialog(context!!) }
                var permissions = arrayOf(
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION"
                )
                // Background location is a separate permission from Android 10 on; from Android 11
                // it must be asked for on its own, so it joins this request on Android 10 only.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    permissions += "android.permission.ACCESS_BACKGROUND_LOCATION"
                }
                PermissionRequester.request(
                    fragment, *permissions,
                    rationale = ActionCheck.instance,
                    onDenied = LocationFragmentAction(openSettings, fragment),
                    onNeverAskAgain = LocationFragmentFallback(openSettings, fragment)
                ) {
                    LocationTracker.getLastLocation()?.let { map.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 16f)) }
                }
            }
            .show()
    }

    /**
     * Nulling locationMarker before the map is destroyed lets a later view build a fresh marker.
     * Otherwise addLocationMarker would return early on a stale reference.
     */
    override fun onDestroyView() {
        requireView().findViewById<ImageButton>(R.id.UI_Location).setOnClickListener(null)
        orderMarkers.forEach { it.remove() }
        orderMarkers.clear()
        locationMarker?.remove()
        locationMarker = null
        mapHelper.destroyMap(this)
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Orders are reread every time the fragment becomes visible, because onRestoreState skips
        // a hidden fragment.
        if (!hidden) {
            loadOrders()
        }
    }

    /**
     * A hidden fragment ignores restored state. Otherwise the location flag picks either
     * recentering or reloading orders, never both, and an orderCount entry, if present, updates
     * the summary label.
     */
    override suspend fun onRestoreState(bundle: Bundle) {
        super.onRestoreState(bundle)
        if (isHidden) {
            return
        }
        if (bundle.getBoolean("location", false)) {
            LogUtil.log("onMessage refreshLocation", "HomeMapFragment", LogLevel.ERROR)
            moveToCurrentLocation()
        } else {
            loadOrders()
        }
        (bundle.getSerializable("orderCount") as OrderCountBean?)?.let { showOrderCount(it) }
    }

    /**
     * A host other than MainActivity leaves the markers untouched. A null order list clears them,
     * because showOrderMarkers removes the old markers before it returns on an empty list.
     */
    private fun loadOrders() {
        (activity as? MainActivity)?.let { showOrderMarkers(it.getOrderList() ?: emptyList()) }
    }

    /**
     * Needs a last known location, since every getLastLocation() here is forced non-null. With no
     * marker yet, one is added and the camera recenters. With a marker, the camera moves only if
     * the fix is at least 0.2 m away, so a 0.1 m jitter leaves the view still. In both cases the
     * marker then moves to the fix.
     */
    private fun moveToCurrentLocation() {
        locationMarker?.also {
            if (AMapUtils.calculateLineDistance(LocationTracker.getLastLocation()!!,
                    it.position) >= 0.2f) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(LocationTracker.getLastLocation(), 16f))
            }
        } ?: run {
            LogUtil.log("1111111111", "HomeMapFragment", LogLevel.ERROR)
            addLocationMarker(LocationTracker.getLastLocation()!!)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(LocationTracker.getLastLocation(), 16f))
        }
        locationMarker?.position = LocationTracker.getLastLocation()!!
        LogUtil.logInfo("地图定位已更新")
    }

    /**
     * All options are built before the old markers go, so afterwards the map holds exactly the
     * given orders, and an empty list just clears it. Each marker is centred on the order's source
     * coordinates, has z-index 1 and no info window, and takes its icon from OrderType via the
     * order's icon field.
     */
    private fun showOrderMarkers(orderList: List<OrderBean.ListBean>) {
        val optionsList = ArrayList<MarkerOptions>()
        orderList.mapTo(optionsList) {
            MarkerOptions().apply {
            position(LatLng(it.source_lat, it.source_lng))
            title(it.order_code)
            infoWindowEnable(false)
            anchor(0.5f, 0.5f)
            zIndex(1f)
            icon(BitmapDescriptorFactory.fromResource(OrderType.fromIconType(it.icon).icon))
        } }
        orderMarkers.forEach {
            it.remove()
        }
        orderMarkers.clear()
        if (optionsList.isEmpty()) {
            return
        }
        // false keeps the camera still instead of fitting it to the new markers.
        orderMarkers.addAll(map.addMarkers(optionsList, false))
    }

    /**
     * With extra capacity the label shows taken over normal plus extra in the alternate colours:
     * receivedNum 3, normalNum 5 and extraNum 2 give 3/7. Otherwise it shows taken over normal in
     * white on a translucent dark background.
     */
    private fun showOrderCount(orderCount: OrderCountBean) {
        val summary = requireView().findViewById<TextView>(R.id.UI_OrderTakeCount)
        if (orderCount.extraNum > 0) {
            summary.text = "临时可接单数：${orderCount.receivedNum}/${orderCount.normalNum + orderCount.extraNum}"
            summary.setBackgroundColor(parseColorHex("#FFFFF7EB"))
            summary.setTextColor(parseColorHex("#FFFF9600"))
        } else {
            summary.text = "可接单数：${orderCount.receivedNum}/${orderCount.normalNum}"
            summary.setBackgroundColor(parseColorHex("#77000000"))
            summary.setTextColor(Color.WHITE)
        }
        // The label becomes visible only after the first count arrives.
        requireView().findViewById<TextView>(R.id.UI_OrderTakeCount).visibility = View.VISIBLE
    }

    private fun addLocationMarker(latlng: LatLng) {
        // At most one location marker exists per view, and it is not clickable, so taps on it
        // never reach the order-detail listener.
        if (locationMarker != null) {
            return
        }
        val options = MarkerOptions()
        options.position(latlng)
        options.anchor(0.5f, 0.5f)
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_location))
        locationMarker = map.addMarker(options)
        locationMarker?.isClickable = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BusEvent) {
        when (event.type) {
            // The data must be an OrderCountBean, or the cast throws; other event types are
            // ignored.
            EventType.RECEIVED_ORDER_NUM -> showOrderCount(event.data as OrderCountBean)
            else -> {
            }
        }
    }
}
