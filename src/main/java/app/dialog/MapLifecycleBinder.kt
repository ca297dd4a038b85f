/*
 * Creates an AMap map view with traffic off, a night or normal map type chosen from the device
 * night mode, and the listed controls and gestures turned off. It then ties the view to an
 * activity or fragment lifecycle. One observer field holds the current binding: on create it adds
 * the view to the container, resume and pause are forwarded, and destroy unregisters the observer,
 * clears the field and destroys the view. destroyMap runs that same destroy path on demand.
 */
package app.dialog

import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.util.isNightMode
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView

class MapLifecycleBinder {

    // ===== 主动销毁地图 =====
    fun destroyMap(fragment: Fragment) {
        // 触发 ON_DESTROY，走统一清理路径
        lifecycleObserver?.onStateChanged(fragment.viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
    }

    // ===== 在 Activity 中使用 =====
    fun createMapInActivity(
        activity: AppCompatActivity,
        container: ViewGroup,
    ): AMap {
        val mapView = createMapView(activity)
        // If the activity is already past creation, addObserver replays ON_CREATE to this observer
        // at registration, so the view is still added to the container.
        lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> {
                    container.addView(mapView)
                }
                Lifecycle.Event.ON_RESUME -> {
                    mapView.onResume()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    mapView.onPause()
                }
                Lifecycle.Event.ON_DESTROY -> {
                    // The observer is removed and the field cleared before destroying, so a later
                    // destroyMap call finds no observer and does nothing.
                    lifecycleObserver?.let { activity.lifecycle.removeObserver(it) }
                    lifecycleObserver = null
                    mapView.onDestroy()
                }
                else -> { /* No-op */ }
            }
        }
        activity.lifecycle.addObserver(lifecycleObserver!!)
        return mapView.map
    }

    // ===== 在 Fragment 中使用 =====
    fun createMapInFragment(
        fragment: Fragment,
        container: ViewGroup,
    ): AMap {
        // The !! throws when the fragment is not attached and has no context; the fragment's own
        // lifecycle, not its view lifecycle, drives the map.
        val mapView = createMapView(fragment.context!!)

        lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> {
                    container.addView(mapView)
                }
                Lifecycle.Event.ON_RESUME -> {
                    mapView.onResume()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    mapView.onPause()
                }
                Lifecycle.Event.ON_DESTROY -> {
                    lifecycleObserver?.let { fragment.lifecycle.removeObserver(it) }
                    lifecycleObserver = null
                    mapView.onDestroy()
                }
                else -> { /* No-op */ }
            }
        }
        fragment.lifecycle.addObserver(lifecycleObserver!!)

        return mapView.map
    }

    fun createMapView(context: Context):MapView {
        // The application context is used, and onCreate(null) runs here so the map is ready before
        // either create method returns it.
        val mapView = MapView(context.applicationContext)
        val aMap = mapView.map
        aMap.isTrafficEnabled = false
        aMap.mapType = if (context.isNightMode()) AMap.MAP_TYPE_NIGHT else AMap.MAP_TYPE_NORMAL
        val uiSettings = aMap.uiSettings
        uiSettings.isZoomControlsEnabled = false
        uiSettings.isCompassEnabled = false
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isScaleControlsEnabled = false
        uiSettings.isTiltGesturesEnabled = false
        uiSettings.isIndoorSwitchEnabled = false
        mapView.onCreate(null)
        return mapView
    }

    // ===== 内部状态 =====
    private var lifecycleObserver: LifecycleEventObserver? = null
}
