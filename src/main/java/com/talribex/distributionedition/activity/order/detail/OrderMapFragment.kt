/*
 * Shows one delivery order on a map, with a bottom sheet that holds the order detail fragment.
 * initView reads the order from the arguments and builds the map, the location markers and the
 * sheet. It then calls refreshOrderUi, which derives the submit label, the child fragment, the
 * route, the camera and the extra buttons from order_state and the other order fields. Later
 * updates arrive as onRestoreState bundles keyed by "type". Between onStart and onStop a polling
 * coroutine moves the location and compass markers to the latest fix. The location marker's info
 * window shows either the distance to the start or a per-second timer, and that timer's Job is
 * kept in the marker's object. Submit and dialog actions call API and, on success, notify other
 * screens through SavedStateStore callbacks keyed by class name.
 */
package com.talribex.distributionedition.activity.order.detail

import adapter.InfoWindowAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener
import androidx.core.widget.NestedScrollView
import event.BusEvent
import event.EventType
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
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.quadera.lib.activity.StaticFragment
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.manager.OrderManagerFragment
import com.talribex.distributionedition.bean.OrderDetailBean
import com.talribex.distributionedition.entity.ResourcesConfigBean
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.URL
import app.order.OrderStatusText
import app.dialog.BottomDialog
import app.dialog.MapLifecycleBinder
import app.dialog.MessageDialog
import app.util2.CompassSensor
import app.util2.MapNavigator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.location.LocationTracker
import manager.OrderActions
import app.config.ResourcesConfigStore
import org.greenrobot.eventbus.EventBus
import app.util.applyColorSpan
import app.util.applyStyleSpan
import app.util.callPhone
import app.util.dpToPx
import app.util.dpToPxRounded
import app.util.elapsedSince
import app.util.formatDistanceCn
import app.util.getContextColor
import app.util.isInvalid
import app.util.showToastFromFragment
import app.util.toLatLng
import app.util.toLatLngList
import app.util.toLatLngOrNull
import android.Manifest
import android.os.Build
import permission.PermissionRequester
import app.util.ActionCheck
import app.util.LocationFragmentAction
import app.util.LocationFragmentFallback
import app.util.showCoarseLocationDialog
import app.util.ToastUtil
import app.util.SavedStateStore
import com.quadera.lib.activity.BaseActivity
import kotlinx.coroutines.CoroutineScope

class OrderMapFragment : StaticFragment() {

    override fun getLayoutId() = R.layout.activity_order_detail_map

    /**
     * Read once in initView and may be null. onStart then falls back to a default bean for ttl,
     * and updateRouteAndCamera skips the ride route search.
     */
    private var resourcesConfig: ResourcesConfigBean? = null
    /**
     * Assigned in initView from the arguments and replaced by each "update" restore; as a
     * lateinit, reading it before the first assignment throws.
     */
    private lateinit var order: OrderDetailBean
    /**
     * Null until the first updateOrderDetailFragment creates the child, and again after
     * onDestroyView. While it is set, order updates go to the child through its registered
     * callback instead of creating a new fragment.
     */
    private var orderDetailFragment: OrderDetailFragment? = null
    /**
     * Flipped only at the end of toggleFullScreen, so it tells which branch the next toggle takes.
     */
    private var fullScreen = false
    /**
     * Flipped only by toggleSheetState; the sheet callback in initView swaps the arrow icon on
     * drag but does not touch this flag.
     */
    private var sheetExpanded = false
    private lateinit var aMap: AMap
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    /**
     * Created on the first onStart, registered and unregistered by onStart and onStop, and dropped
     * in onDestroyView.
     */
    private var compassHelper: CompassSensor? = null

    /**
     * Creates the map inside the UI_Map frame in initView and destroys it in onDestroyView.
     */
    private val lifecycleBinder = MapLifecycleBinder()
    /**
     * Sits at the same position as compassMarker and carries the info window; its object slot
     * holds the running timer Job for states 11 and 4.
     */
    private var locationMarker: Marker? = null
    /**
     * Drawn under the location icon and rotated by the compass listener set in onStart.
     */
    private var compassMarker: Marker? = null
    /**
     * The route polyline and the start and end markers are added once. The all-null check in
     * updateRouteAndCamera keeps later refreshes from adding duplicates.
     */
    private var routePolyline: Polyline? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    /**
     * Polling job started in onStart and cancelled in onStop, so marker updates run only while the
     * fragment is started.
     */
    private var countdownJob: Job? = null

    override fun initView() {
        resourcesConfig = ResourcesConfigStore.getConfig()
        // Without an order in the arguments, initView stops here and none of the map or sheet
        // setup below runs.
        order = arguments?.getParcelable<OrderDetailBean>(KEY_ORDER) ?: return
        aMap = lifecycleBinder.createMapInFragment(this, findViewCached(R.id.UI_Map) as FrameLayout)
        // context!! relies on the fragment being attached while initView runs.
        aMap.setInfoWindowAdapter(InfoWindowAdapter(context!!))
        (findViewCached(R.id.UI_Location) as ImageButton).setOnClickListener(this)
        (findViewCached(R.id.UI_Navigation) as ImageButton).setOnClickListener(this)
        (findViewCached(R.id.UI_Fullscreen) as ImageButton).setOnClickListener(this)
        (findViewCached(R.id.UI_Customer) as Button).setOnClickListener(this)
        (findViewCached(R.id.UI_Submit) as Button).setOnClickListener(this)
        (findViewCached(R.id.UI_Direction) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.UI_PremiumPrice) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.UI_ExitFullScreen) as ImageView).setOnClickListener(this)

        // The markers are added at the last known fix. With no fix they are never created, and
        // updateLocationMarkers then returns at its first check on every poll.
        addLocationMarkers(LocationTracker.getLastLocation())
        // Kept in a property so toggleSheetState and toggleFullScreen can change the sheet state
        // later.
        val bottomSheetBehavior = BottomSheetBehavior.from<View>(findViewCached(R.id.UI_BottomSheet) as NestedScrollView)
        this.bottomSheetBehavior = bottomSheetBehavior
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            // Only the arrow icon follows the settled state; intermediate states such as dragging
            // or settling fall into the empty else.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> (findViewCached(R.id.UI_Direction) as? ImageView)?.setImageResource(R.mipmap.nav_down)
                    BottomSheetBehavior.STATE_COLLAPSED -> (findViewCached(R.id.UI_Direction) as? ImageView)?.setImageResource(R.mipmap.nav_up)
                    else -> {}
                }
            }
        })
        // Centres on the current fix at zoom 16. refreshOrderUi runs last because it needs aMap
        // and the sheet views set up above.
        moveCameraToLocation()
        refreshOrderUi()
    }

    /**
     * Receives bundles sent through SavedStateStore callbacks. "type" defaults to "update", and
     * unknown types are ignored.
     */
    override suspend fun onRestoreState(bundle: Bundle) {
        super.onRestoreState(bundle)
        when (bundle.getString("type", "update")) {
            "update" -> {
                // The new order replaces the old one before the refresh. Markers and route already
                // on the map are kept, because updateRouteAndCamera draws them only while all
                // three are null.
                order = bundle.getParcelable<OrderDetailBean>(KEY_ORDER) ?: return
                refreshOrderUi()
            }
            "call" -> {
                // A "call" bundle needs "phone"; "content" is optional. No prefix is passed, so
                // this dialog never records the call.
                val phone = bundle.getString("phone") ?: return
                showCallDialog(phone, bundle.getString("content"))
            }

            "more" -> {
                showMoreDialog()
            }
        }
    }

    /**
     * Order matters only in that each step reads the current order. Labels come first, then the
     * child fragment and premium icon, then the route, navigation target, status marker and
     * camera, and finally the re-order and repay buttons.
     */
    private fun refreshOrderUi() {
        updateButtonsByState()
        updateOrderDetailFragment()
        updateRouteAndCamera()
        updateReOrderButtons()
    }

    /**
     * States 2, 3, 4, 11 and 5 each set the submit label. Any other state leaves the label and
     * navigation button as they were.
     */
    private fun updateButtonsByState() {
        when (order.order_state) {
            2 -> showGrabbingState()
            3 -> showArrivedState()
            4 -> showPayOrPhotoButton()
            11 -> showPickupPhotoButton()
            5 -> showCompletedState()
        }
    }

    private fun showGrabbingState() {
        val btn = findViewCached(R.id.UI_Submit) as Button
        btn.text = "抢单"
        // Runs on every refresh while the state is 2, so the grab is recorded once per refresh,
        // not once per order.
        OrderActions.recordGrab(order.order_code)
    }

    private fun showArrivedState() {
        val btn = findViewCached(R.id.UI_Submit) as Button
        btn.text = "就位"
    }

    private fun showPayOrPhotoButton() {
        // pay 0 selects the pay label and any other value the photo-delivery label, matching the
        // two branches of takeOrder for state 4.
        if (order.pay == 0) {
            (findViewCached(R.id.UI_Submit) as Button).text = "支付订单"
        } else {
            (findViewCached(R.id.UI_Submit) as Button).text = "拍照送达"
        }
    }

    private fun showPickupPhotoButton() {
        val btn = findViewCached(R.id.UI_Submit) as Button
        btn.text = "拍照取货"
    }

    private fun showCompletedState() {
        (findViewCached(R.id.UI_Navigation) as ImageButton).visibility = View.GONE
        (findViewCached(R.id.UI_Submit) as Button).text = "已完成"
    }

    private fun updateOrderDetailFragment() {
        // The update goes out on GlobalScope through the callback registered under
        // OrderDetailFragment's class name. If no callback is registered, nothing happens.
        orderDetailFragment?.let {
            GlobalScope.launch {
                val bundle = Bundle()
                bundle.putString("type", "update")
                bundle.putParcelable(KEY_ORDER, order)
                SavedStateStore.callbacks[OrderDetailFragment::class.java.name]?.restore(bundle)
            }
        } ?: run {
            val fragment = OrderDetailFragment()
            val args = Bundle().apply { putParcelable(KEY_ORDER, order) }
            fragment.arguments = args
            // commitAllowingStateLoss lets the transaction go through even if the host state has
            // already been saved, at the cost of it being lost on restore.
            childFragmentManager.beginTransaction().replace(R.id.UI_BottomSheet, fragment).commitAllowingStateLoss()
            orderDetailFragment = fragment
        }
        // Only pay == 1 shows the active premium icon; pay 0 and any other value show the plain
        // one.
        val resId = if (order.pay == 1) R.drawable.ic_premium_price_active else R.drawable.ic_premium_price
        (findViewCached(R.id.UI_PremiumPrice) as ImageView).setImageResource(resId)
    }

    private fun updateRouteAndCamera() {
        val startPoint = LatLonPoint(order.source_lat, order.source_lng)
        val endPoint = LatLonPoint(order.target_lat, order.target_lng)

        // True only on the first call, or when none of the three could be created. In that case
        // start and end are tried again on the next refresh.
        if (routePolyline == null && startMarker == null && endMarker == null) {
            addStartMarker(startPoint, order.source)
            addEndMarker(endPoint, order.target)

            // A line value of 1 enables the ride route search.
            if (resourcesConfig?.line == 1) {
                // The route search runs in a coroutine. Its polyline is drawn only when the search
                // gives back at least one point.
                launch {
                    val pts = searchRideRoute(startPoint, endPoint)
                    if (!pts.isNullOrEmpty()) drawRoutePolyline(pts)
                }
            }
        }

        // Chooses the navigation target stored in the button's tag. In an active state, orders of
        // any type except 4 navigate to the start and type 4 navigates to the end. Outside the
        // active states every order navigates to the end. The tag is null when the chosen marker
        // was never created, and a tap then does nothing.
        val active = OrderStatusText.activeStatuses
        if (active.contains(order.order_state)) {
            if (order.order_type != 4) {
                (findViewCached(R.id.UI_Navigation) as ImageButton).tag = startMarker
            } else {
                (findViewCached(R.id.UI_Navigation) as ImageButton).tag = endMarker
            }
        } else {
            (findViewCached(R.id.UI_Navigation) as ImageButton).tag = endMarker
        }

        // Orders of type 4 get no status info window from this call.
        if (order.order_type != 4) {
            updateStatusMarker()
        }

        // Only the points that are known are included: the current fix, and the start and end when
        // they convert to a LatLng. With none known the camera stays where it is.
        val builder = LatLngBounds.builder()
        val known = listOfNotNull(LocationTracker.getLastLocation(), startPoint.toLatLngOrNull(), endPoint.toLatLngOrNull())
        if (known.isEmpty()) return
        known.forEach { builder.include(it) }
        val bounds = builder.build()
        // 80 dp of padding is kept between the fitted points and the map edges.
        val padding = 80.dpToPxRounded()
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
    }

    private suspend fun searchRideRoute(from: LatLonPoint, to: LatLonPoint): List<LatLng>? {
        // An invalid start or end point gives null without any search.
        return if (from.isInvalid() || to.isInvalid()) null
        else withContext(Dispatchers.IO) {
            var result: ArrayList<LatLng>? = null
            // A failed search is printed and turns into null, so the caller draws no route.
            val rideRouteResult = try {
                RouteSearch(requireContext()).calculateRideRoute(RouteSearch.RideRouteQuery(RouteSearch.FromAndTo(from, to)))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            if (rideRouteResult != null) {
                result = ArrayList()
                // Only the first path is used. The polylines of its steps are joined in step order
                // into one point list.
                for (step in rideRouteResult.paths[0].steps) {
                    result.addAll(step.polyline.toLatLngList())
                }
            }
            result
        }
    }

    private fun drawRoutePolyline(pts: List<LatLng>) {
        // Skips drawing when the fragment is no longer attached by the time the search returns.
        val ctx = context ?: return
        routePolyline = aMap.addPolyline(
            PolylineOptions()
                .addAll(pts)
                .zIndex(1f)
                .apply { width(5f.dpToPx()) }
                .apply { color(ctx.getContextColor(R.color.colorAccent)) }
        )
    }

    private fun addStartMarker(latLng: LatLonPoint, title: String?) {
        // An invalid point or blank title leaves startMarker null. Navigation to the start and the
        // active-state info window then have no target.
        if (!latLng.isInvalid() && !title.isNullOrBlank()) {
            val options = MarkerOptions()
            options.position(latLng.toLatLng())
            // Anchor (0.5, 1) puts the bottom centre of the pin icon on the point.
            options.anchor(0.5f, 1f)
            options.zIndex(2f)
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.position_on))
            options.infoWindowEnable(false)
            startMarker = aMap.addMarker(options)
            startMarker?.let { it.isClickable = false }
            // The title is what showNavigationDialog later passes to MapNavigator as the
            // destination name.
            startMarker?.title = title
        }
    }

    private fun addEndMarker(latLng: LatLonPoint, title: String?) {
        // Same checks as addStartMarker; when they fail endMarker stays null and a state-5 or
        // type-4 navigation tap does nothing.
        if (!latLng.isInvalid() && !title.isNullOrBlank()) {
            val options = MarkerOptions()
            options.position(latLng.toLatLng())
            options.anchor(0.5f, 1f)
            // Drawn below the start marker (zIndex 2) where the two overlap.
            options.zIndex(1f)
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.position_end))
            options.infoWindowEnable(false)
            endMarker = aMap.addMarker(options)
            endMarker?.let { it.isClickable = false }
            endMarker?.title = title
        }
    }

    private fun addLocationMarkers(latLng: LatLng?) {
        // No fix means neither marker exists for the rest of this view's life.
        if (latLng == null) return
        val options = MarkerOptions()
        options.position(latLng)
        options.anchor(0.5f, 0.5f)
        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.compass_bg))
        // The compass background is added before the location icon, and both are centred on the
        // fix, so the location icon is drawn over the rotating compass.
        compassMarker = aMap.addMarker(options)
        locationMarker = aMap.addMarker(MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.mipmap.compass_default)))
        compassMarker?.let { it.isClickable = false }
        locationMarker?.let { it.isClickable = false }
    }

    /**
     * Sets the location marker's info window from order_state. Active states show the distance to
     * the start, 11 shows waiting time since arrive_time, 4 shows delivery time since pickup_time,
     * and any other state disables the window. Nothing happens without a fix.
     */
    private fun updateStatusMarker(onlyUpdatePosition: Boolean = false) {
        if (!LocationTracker.hasLocation()) return
        val status = order.order_state
        val active = OrderStatusText.activeStatuses
        when {
            active.contains(status) -> {
                // With no start marker there is nothing to measure, so an active state shows no
                // info window.
                val start = startMarker ?: return
                if (!onlyUpdatePosition) {
                    val distance = distanceFromCurrent(start.position)
                    locationMarker?.title = "距起点"
                    locationMarker?.snippet = distance
                }
                locationMarker?.showInfoWindow()
            }
            status == 11 -> {
                if (!onlyUpdatePosition) {
                    locationMarker?.title = "等待中"
                    locationMarker?.snippet = "00:00:00"
                    val elapsedTime = order.arrive_time.elapsedSince()
                    // A ticker left by an earlier call is cancelled first, so repeated calls from
                    // polling or full-screen toggles keep one ticker per marker.
                    val ticker = locationMarker?.`object`
                    if (ticker is Job) ticker.cancel()
                    // Keeps the elapsed time in the info window ticking every second
                    locationMarker?.`object` = launch {
                        var elapsed = elapsedTime
                        while (isActive) {
                            // For example, elapsed 3,725,000 ms is 3725 s, which formats as
                            // 01:02:05 (3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5).
                            val seconds = elapsed / 1000
                            locationMarker?.snippet = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                            locationMarker?.showInfoWindow()
                            delay(1000)
                            // The count advances by the delay rather than re-reading the clock.
                            // The timer is rebuilt from arrive_time each time this branch runs
                            // again.
                            elapsed += 1000
                        }
                    }
                }
                locationMarker?.showInfoWindow()
            }
            // Same ticker as state 11, but the title differs and the count starts from
            // pickup_time.
            status == 4 -> {
                if (!onlyUpdatePosition) {
                    locationMarker?.title = "配送中"
                    locationMarker?.snippet = "00:00:00"
                    val elapsedTime = order.pickup_time.elapsedSince()
                    val ticker = locationMarker?.`object`
                    if (ticker is Job) ticker.cancel()
                    locationMarker?.`object` = launch {
                        var elapsed = elapsedTime
                        while (isActive) {
                            val seconds = elapsed / 1000
                            locationMarker?.snippet = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                            locationMarker?.showInfoWindow()
                            delay(1000)
                            elapsed += 1000
                        }
                    }
                }
                locationMarker?.showInfoWindow()
            }
            else -> {
                // Only disables the window; it does not cancel a ticker left in the marker's
                // object by an earlier state.
                locationMarker?.setInfoWindowEnable(false)
            }
        }
    }

    private fun distanceFromCurrent(targetPoint: LatLng): String {
        // The !! relies on the only caller, updateStatusMarker, having returned early when
        // LocationTracker reported no location.
        val cur = LocationTracker.getLastLocation()!!
        // Straight-line distance in metres between the fix and the start marker, turned into text
        // by formatDistanceCn.
        val dis = AMapUtils.calculateLineDistance(cur, targetPoint)
        return dis.formatDistanceCn()
    }

    private fun moveCameraToLocation() {
        // Without a fix the camera is left where it is.
        LocationTracker.getLastLocation()?.let { aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 16f)) }
    }

    private fun updateLocationMarkers() {
        // Returns when the markers were never created, when there is no fix, or when the fix
        // equals the marker position. The info window and timers are therefore rebuilt only after
        // the position actually changes.
        val lastLocation = locationMarker?.position ?: return
        val cur = LocationTracker.getLastLocation() ?: return
        if (lastLocation == cur) return
        locationMarker?.position = cur
        compassMarker?.position = cur
        updateStatusMarker()
    }

    /**
     * Drives the sheet from sheetExpanded and sets the arrow icon directly instead of waiting for
     * the sheet callback.
     */
    private fun toggleSheetState() {
        if (sheetExpanded) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            (findViewCached(R.id.UI_Direction) as ImageView).setImageResource(R.mipmap.nav_up)
        } else {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            (findViewCached(R.id.UI_Direction) as ImageView).setImageResource(R.mipmap.nav_down)
        }
        sheetExpanded = !sheetExpanded
    }

    /**
     * prefix is the only trigger for recording the call. Without it the dialog only dials.
     */
    private fun showCallDialog(phone: String, content: String? = null, prefix: String? = null) {
        val act = activity ?: return
        val dialog = BottomDialog(act)
        dialog.setContentView(R.layout.dialog_bottom_select)
        if (content != null) {
            // The styling covers the content from its start up to index 5.
            dialog.findViewById<TextView>(R.id.UI_Content).text = content.applyStyleSpan(end = 5)
        }
        // The first five characters of the button label are coloured red and the rest of the
        // label, including the number, keeps its colour.
        dialog.findViewById<Button>(R.id.UI_Call).text = "点击拨打：$phone".applyColorSpan(act.getContextColor(R.color.color_red), 0, 5)
        dialog.findViewById<Button>(R.id.UI_Call).setOnClickListener {
            dialog.dismiss()
            if (!prefix.isNullOrEmpty()) {
                OrderActions.recordCall(order.order_code, phone, prefix)
            }
            callPhone(dialog.context, phone)
        }
        dialog.show()
    }

    /**
     * marker is the tag of the navigation button, so its title and position are those of the start
     * or end marker picked in updateRouteAndCamera.
     */
    private fun showNavigationDialog(marker: Marker) {
        val act = activity ?: return
        val dialog = BottomDialog(act)
        dialog.setContentView(R.layout.dialog_bottom_navigation)
        dialog.findViewById<Button>(R.id.UI_GaoDe).setOnClickListener {
            dialog.dismiss()
            MapNavigator.openGaoDe(dialog.context, marker.title, marker.position)
        }
        dialog.findViewById<Button>(R.id.UI_BaiDu).setOnClickListener {
            dialog.dismiss()
            MapNavigator.openBaiDu(dialog.context, marker.title, marker.position)
        }
        dialog.findViewById<Button>(R.id.UI_Cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Performs the action for the current state. States 2 and 3 call the server; 4 and 11 open the
     * pay or photo screen. Other states, including 5, do nothing.
     */
    private suspend fun takeOrder() {
        when (order.order_state) {
            2 -> {
                val result = API.takeOrder(order.order_code, true)
                // On success the activity is asked, via its callback, to handle an "update"
                // bundle; this fragment's order is not changed here.
                if (result.isOk()) {
                    showToastFromFragment("抢单成功")
                    GlobalScope.launch {
                        val bundle = Bundle()
                        bundle.putString("type", "update")
                        SavedStateStore.callbacks[OrderDetailActivity::class.java.name]?.restore(bundle)
                    }
                }
            }
            3 -> {
                // Same flow as the grab, but without a toast.
                val result = API.arrive(order.order_code, true)
                if (result.isOk()) {
                    GlobalScope.launch {
                        val bundle = Bundle()
                        bundle.putString("type", "update")
                        SavedStateStore.callbacks[OrderDetailActivity::class.java.name]?.restore(bundle)
                    }
                }
            }
            4 -> {
                // pay 0 opens payment with the pay URL; any other value opens the photo screen
                // with type 2, the delivery photo.
                if (order.pay == 0) {
                    val intent = Intent(context, OrderPayActivity::class.java)
                    intent.putExtra("orderCode", order.order_code)
                    intent.putExtra("url", URL.payUrl)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, PhotoActivity::class.java)
                    intent.putExtra("orderCode", order.order_code)
                    intent.putExtra("type", 2)
                    intent.putExtra("required", order.is_need_photo)
                    intent.putExtra("orderState", order.order_state)
                    startActivity(intent)
                }
            }
            11 -> {
                val intent = Intent(context, PhotoActivity::class.java)
                intent.putExtra("orderCode", order.order_code)
                // Type 1 is the pickup photo, as opposed to type 2 for delivery in state 4.
                intent.putExtra("type", 1)
                intent.putExtra("required", order.is_need_photo)
                intent.putExtra("orderState", order.order_state)
                startActivity(intent)
            }
        }
    }

    /**
     * On success the order manager's callback gets an "update" bundle. A toast shows, the host
     * activity finishes, and FINISH_ACTIVITY is posted on the default EventBus. On failure nothing
     * happens here.
     */
    private suspend fun reOrder() {
        val result = API.reOrder(order.order_code, true)
        if (result.isOk()) {
            GlobalScope.launch {
                val bundle = Bundle()
                bundle.putString("type", "update")
                SavedStateStore.callbacks[OrderManagerFragment::class.java.name]?.restore(bundle)
            }
            showToastFromFragment("转单成功")
            activity?.finish()
            EventBus.getDefault().post(BusEvent(EventType.FINISH_ACTIVITY))
        }
    }

    private fun showMoreDialog() {
        // context!! relies on the fragment being attached when a "more" bundle arrives.
        val dialog = BottomDialog(context!!)
        dialog.setContentView(R.layout.dialog_order_more)
        // The pay entry appears only when the order is past state 2 and pay is 0. Unlike the
        // submit path, it starts payment without the pay URL extra.
        if (order.order_state != 2) {
            if (order.pay == 0) {
                dialog.findViewById<Button>(R.id.UI_MorePay).visibility = View.VISIBLE
                dialog.findViewById<Button>(R.id.UI_MorePay).setOnClickListener {
                    dialog.dismiss()
                    val intent = Intent(context, OrderPayActivity::class.java)
                    intent.putExtra("orderCode", order.order_code)
                    startActivity(intent)
                }
            } else {
                dialog.findViewById<Button>(R.id.UI_MorePay).visibility = View.GONE
            }
        }else{
            dialog.findViewById<Button>(R.id.UI_MorePay).visibility = View.GONE
        }
        // The extra-fee entry appears only when the order is past state 2, premium_id > 0 and
        // premium_pay_status is false. It passes the premium id along to the pay screen.
        if (order.order_state != 2) {
            if (order.premium_id > 0) {
                if (!order.premium_pay_status) {
                    dialog.findViewById<Button>(R.id.UI_MorePayExtra).visibility = View.VISIBLE
                    dialog.findViewById<Button>(R.id.UI_MorePayExtra).setOnClickListener {
                        dialog.dismiss()
                        val intent = Intent(context, OrderPayActivity::class.java)
                        intent.putExtra("orderCode", order.order_code)
                        intent.putExtra("premiumId", order.premium_id)
                        startActivity(intent)
                    }
                } else {
                    dialog.findViewById<Button>(R.id.UI_MorePayExtra).visibility = View.GONE
                }
            } else {
                dialog.findViewById<Button>(R.id.UI_MorePayExtra).visibility = View.GONE
            }
        }else{
            dialog.findViewById<Button>(R.id.UI_MorePayExtra).visibility = View.GONE
        }
        // The customer entry sends a "customer" bundle to the activity, the same as the
        // UI_Customer button.
        dialog.findViewById<Button>(R.id.UI_MoreCustomer).setOnClickListener {
            dialog.dismiss()
            GlobalScope.launch {
                // Hand the bundle to the receiver registered under the activity's class name
                val bundle = Bundle()
                bundle.putString("type", "customer")
                SavedStateStore.callbacks[OrderDetailActivity::class.java.name]?.restore(bundle)
            }
        }
        dialog.findViewById<Button>(R.id.UI_MoreCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun onClick(v: View?) {
        // Views are matched by identity against the cached lookups, so findViewCached must return
        // the same instances that had listeners set.
        super.onClick(v)
        if (v == findViewCached(R.id.UI_Direction)) {
            toggleSheetState()
        } else if (v == findViewCached(R.id.UI_Location)) {
            moveCameraToLocation()
        } else if (v == findViewCached(R.id.UI_Navigation)) {
            ((findViewCached(R.id.UI_Navigation) as ImageButton).tag as? Marker)?.let { showNavigationDialog(it) }
        } else if (v == findViewCached(R.id.UI_Fullscreen)) {
            toggleFullScreen()
        } else if (v == findViewCached(R.id.UI_ExitFullScreen)) {
            toggleFullScreen()
        } else if (v == findViewCached(R.id.UI_Customer)) {
            GlobalScope.launch {
                val bundle = Bundle()
                bundle.putString("type", "customer")
                SavedStateStore.callbacks[OrderDetailActivity::class.java.name]?.restore(bundle)
            }
        } else if (v == findViewCached(R.id.UI_PremiumPrice)) {
            // The premium icon opens payment only when the order is past state 2 and pay is 0. In
            // every other case the tap does nothing.
            if (order.order_state!=2){
                if (order.pay == 0) {
                    val intent = Intent(context, OrderPayActivity::class.java)
                    intent.putExtra("orderCode", order.order_code)
                    startActivity(intent)
                }
            }
        } else if (v == findViewCached(R.id.UI_Submit)) {
            // Without a fix this tap only runs a locating pass, and the tracker is destroyed when
            // that coroutine completes. takeOrder runs on a later tap, once a fix exists.
            if (!LocationTracker.hasLocation()) {
                // No position yet: start a one-off locating run first
                val locationTracker = LocationTracker(context!!)
                launch { locationTracker.locate() }.invokeOnCompletion { locationTracker.destroy() }
            } else {
                launch { takeOrder() }
            }
        }else if (v == findViewCached(R.id.UI_ReOrder)){
            // Asks for confirmation first. The left button only dismisses; the right one dismisses
            // and runs reOrder in this fragment's coroutine scope.
            MessageDialog(context!!)
                .setContent("你确定将此订单转入订单池吗？", 16f)
                .setLeftButton(block = DismissDialogClick)
                .setRightButton(block = {
                    dismiss()
                    this@OrderMapFragment.launch { reOrder() }
                })
                .show()
        }else if (v == findViewCached(R.id.UI_Repay_Order)){
            // Starts the first, unconfirmed step of rePayOrder.
            launch {
                rePayOrder()
            }
        }
    }
    /**
     * Runs in two steps keyed by isComfire. With an empty value, the server message is shown in a
     * dialog whose right button is handled by RightButtonClickAction. With a non-empty value,
     * success notifies the order manager, shows the message, finishes the activity and posts
     * FINISH_ACTIVITY. A failed result does nothing in either step.
     */
    suspend fun rePayOrder(isComfire:String = ""){
        var result = API.rePayOrder(order.order_code,isComfire,true)
        if (result.isOk()){
            if (isComfire.isNotEmpty()){
                GlobalScope.launch {
                    val bundle = Bundle()
                    bundle.putString("type", "update")
                    SavedStateStore.callbacks[OrderManagerFragment::class.java.name]?.restore(bundle)
                }
                showToastFromFragment(result.message.toString())
                activity?.finish()
                EventBus.getDefault().post(BusEvent(EventType.FINISH_ACTIVITY))
            }else{
                MessageDialog(context!!)
                    .setContent(result.message.toString(),16f)
                    .setLeftButton(block = DismissDialogClick)
                    .setRightButton(block = RightButtonClickAction(this@OrderMapFragment))
                    .show()
            }

        }
    }

    /**
     * Listeners are set again on every refresh. Re-order shows only when re_order is 1 and the
     * state is not 2. Repay shows whenever repay_order is 1.
     */
    private fun updateReOrderButtons(){
        (findViewCached(R.id.UI_ReOrder) as ImageButton).setOnClickListener(this)
        if (order.re_order == 1){
            if (order.order_state != 2) {
                (findViewCached(R.id.UI_ReOrder) as ImageButton).visibility = View.VISIBLE
            }else{
                (findViewCached(R.id.UI_ReOrder) as ImageButton).visibility = View.GONE
            }
        }else{
            (findViewCached(R.id.UI_ReOrder) as ImageButton).visibility = View.GONE
        }
        (findViewCached(R.id.UI_Repay_Order) as ImageButton).setOnClickListener(this)
        if (order.repay_order == 1){
            (findViewCached(R.id.UI_Repay_Order) as ImageButton).visibility = View.VISIBLE
        }else{
            (findViewCached(R.id.UI_Repay_Order) as ImageButton).visibility = View.GONE
        }
    }

    /**
     * Entering full screen makes the sheet hideable and hides it, along with the action bar,
     * premium icon and floating bar. Leaving collapses the sheet and restores those views, then
     * runs DisableSheetHideRunnable once before the sheet's next draw. updateStatusMarker runs at
     * the end so the info window is shown again.
     */
    private fun toggleFullScreen() {
        if (fullScreen) {
            (findViewCached(R.id.UI_Space) as Space).visibility = View.VISIBLE
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            activity?.findViewById<FrameLayout>(R.id.UI_ActionBar)?.visibility = View.VISIBLE

            (findViewCached(R.id.UI_PremiumPrice) as ImageView).visibility = View.VISIBLE
            (findViewCached(R.id.UI_Fullscreen) as ImageButton).setImageResource(R.mipmap.full_screen)
            (findViewCached(R.id.UI_FloatBottom) as LinearLayout).visibility = View.VISIBLE
            (findViewCached(R.id.UI_ExitFullScreen) as ImageView).visibility = View.GONE

            // Deferred to the pre-draw pass so it runs after the collapse set on the line above
            // has been applied to the sheet.
            val bottomSheet = findViewCached(R.id.UI_BottomSheet) as NestedScrollView
            OneShotPreDrawListener.add(bottomSheet, DisableSheetHideRunnable(bottomSheet, this))
        } else {
            (findViewCached(R.id.UI_Space) as Space).visibility = View.GONE
            // Hiding needs isHideable; without it the STATE_HIDDEN request below would not be
            // accepted.
            bottomSheetBehavior.isHideable = true
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            activity?.findViewById<FrameLayout>(R.id.UI_ActionBar)?.visibility = View.GONE

            (findViewCached(R.id.UI_PremiumPrice) as ImageView).visibility = View.GONE
            (findViewCached(R.id.UI_Fullscreen) as ImageButton).setImageResource(R.mipmap.full_screen_exit)
            (findViewCached(R.id.UI_FloatBottom) as LinearLayout).visibility = View.GONE
            (findViewCached(R.id.UI_ExitFullScreen) as ImageView).visibility = View.VISIBLE
        }
        fullScreen = !fullScreen
        updateStatusMarker()
    }

    override fun onDestroyView() {
        // References are dropped and the map destroyed before super, and the view cache is cleared
        // after it. A recreated view therefore gets fresh lookups.
        orderDetailFragment = null
        compassHelper = null
        lifecycleBinder.destroyMap(this)
        super.onDestroyView()
        clearViewCache()
    }

    override fun onStart() {
        super.onStart()
        // The sensor is created once and kept across stop and start; only its registration and
        // listener change.
        if (compassHelper == null) compassHelper = CompassSensor(context!!)
        compassHelper?.register()
        compassHelper?.setRotationListener {
            // The compass background is turned by the negative of the reported angle.
            compassMarker?.setRotateAngle(-it)
        }
        // ttl is the polling interval in seconds; without a stored config its default applies.
        val intervalMillis = (resourcesConfig ?: ResourcesConfigBean()).ttl * 1000
        // Periodically moves the location markers to the latest position
        countdownJob = launch(Dispatchers.Default) {
            while (isActive) {
                withContext(Dispatchers.Main) { updateLocationMarkers() }
                delay(intervalMillis)
            }
        }
    }

    override fun onStop() {
        // Stops the polling and compass updates while the fragment is not visible; the timer Jobs
        // held in the marker are not touched here.
        countdownJob?.cancel()
        compassHelper?.unregister()
        compassHelper?.setRotationListener(null)
        super.onStop()
    }

    /**
     * Maps view ids to looked-up views for the current view hierarchy; cleared in onDestroyView.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    override fun findViewCached(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            // A miss while the view is gone returns null and is not stored, so the lookup is tried
            // again next time.
            cached = view?.findViewById<View>(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    private suspend fun sendOrderBundle(targetClass: Class<*>) {
        val bundle = Bundle()
        bundle.putParcelable("order", order)
        SavedStateStore.callbacks[targetClass.name]?.restore(bundle)
    }

    private suspend fun sendCustomerType(targetClass: Class<*>) {
        val bundle = Bundle()
        bundle.putString("type", "customer")
        SavedStateStore.callbacks[targetClass.name]?.restore(bundle)
    }

    private suspend fun locationPermissionFlow(scope: CoroutineScope, tracker: LocationTracker) {
        // These lambdas are positional. Success launches takeOrder in the given scope,
        // failure shows a toast, and the last two show and hide the loading dialog.
        tracker.setLocationListener(
            { scope.launch { takeOrder() } },
            { ToastUtil.showToastFromFragment(this@OrderMapFragment, "获取定位失败，建议到室外空旷地方重新尝试") },
            { (activity as? BaseActivity)?.showLoadingDialog() },
            { (activity as? BaseActivity)?.dismissLoadingDialog() },
        )

        // One settings callback shared by both denial handlers
        val openSettings: () -> Unit = {
            activity?.showCoarseLocationDialog()
        }

        PermissionRequester.request(
            this@OrderMapFragment,
            *buildList {
                add(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                // ACCESS_BACKGROUND_LOCATION exists as a separate permission only from Android 10
                // (API 29); from Android 11 it must be asked for on its own, so it joins this
                // request on Android 10 only.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }.toTypedArray(),
            rationale = ActionCheck.instance,
            onDenied = LocationFragmentAction(openSettings, this@OrderMapFragment),
            onNeverAskAgain = LocationFragmentFallback(openSettings, this@OrderMapFragment),
            onGranted = {
                tracker.startOnce()
            }
        )
    }

    private suspend fun locationRefreshLoop() {
        reOrder()
    }

    // Waits initialDelay before each refresh and intervalMillis after it; runs once when intervalMillis <= 0
    private suspend fun periodicRefreshLoop(initialDelay: Long, intervalMillis: Long) {
        do {
            delay(initialDelay)
            updateLocationMarkers()
            delay(intervalMillis)
        } while (intervalMillis > 0)
    }

    /**
     * Shared left-button handler that only dismisses the dialog, used by the re-order and repay
     * confirmations.
     */
    object DismissDialogClick : (MessageDialog, TextView) -> Unit {
        override fun invoke(dialog: MessageDialog, view: TextView) {
            dialog.dismiss()
        }
    }

    class LocationErrorCallback(private val tracker: LocationTracker) : (Throwable?) -> Unit {
        override fun invoke(throwable: Throwable?) {
            tracker.destroy()
        }
    }

    companion object {
        /**
         * Key for the order parcel in both the fragment arguments and the "update" restore
         * bundles.
         */
        const val KEY_ORDER = "order"
        /**
         * Exposes the private sheet behavior and location marker to code outside the fragment.
         */
        fun getBottomSheetBehavior(fragment: OrderMapFragment) = fragment.bottomSheetBehavior
        fun getLocationMarker(fragment: OrderMapFragment) = fragment.locationMarker
    }
}
