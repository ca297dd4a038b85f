/*
 * Hosts an AMap MapView that follows the lifecycle of an activity or fragment. Each bind call
 * builds a configured view through createMapView, keeps one observer in the shared field and
 * returns the map at once. The observer adds the view on ON_CREATE, forwards resume and pause, and
 * on ON_DESTROY detaches itself and destroys the view, which destroy can also trigger early.
 */
package com.quadera.lib.widget

import android.content.Context
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView

import app.util.isNightMode

class MapManager {
    /**
     * Only one observer is held, so a second bind call replaces the first one's reference.
     */
    private var observer: LifecycleEventObserver? = null

    fun bind(activity: AppCompatActivity, container: ViewGroup): AMap {
        val mapView = createMapView(activity)
        observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> container.addView(mapView)
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_DESTROY -> {
                    // Removing itself means a real ON_DESTROY arriving after a manual destroy
                    // never reaches the view a second time.
                    observer?.let(activity.lifecycle::removeObserver)
                    observer = null
                    mapView.onDestroy()
                }
                else -> {}
            }
        }
        // If the activity is already created, adding the observer delivers ON_CREATE right away,
        // so the view is added to the container during this call.
        activity.lifecycle.addObserver(observer!!)
        return mapView.map
    }

    fun bind(fragment: Fragment, container: ViewGroup): AMap {
        // Throws if the fragment is not attached, so bind must come after attachment.
        val context = fragment.context!!
        val mapView = createMapView(context)
        observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> container.addView(mapView)
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_DESTROY -> {
                    observer?.let(fragment.lifecycle::removeObserver)
                    observer = null
                    mapView.onDestroy()
                }
                else -> {}
            }
        }
        fragment.lifecycle.addObserver(observer!!)
        return mapView.map
    }

    fun createMapView(context: Context): MapView {
        // The view gets the application context, while the night check below still uses the passed
        // context.
        return MapView(context.applicationContext).apply {
            map.apply {
                isTrafficEnabled = false
                if (context.isNightMode()) {
                    mapType = AMap.MAP_TYPE_NIGHT
                } else {
                    mapType = AMap.MAP_TYPE_NORMAL
                }
                uiSettings.isZoomControlsEnabled = false
                uiSettings.isCompassEnabled = false
                uiSettings.isMyLocationButtonEnabled = false
                uiSettings.isRotateGesturesEnabled = false
                uiSettings.isScaleControlsEnabled = false
                uiSettings.isTiltGesturesEnabled = false
                uiSettings.isIndoorSwitchEnabled = false
                uiSettings.setLogoBottomMargin(-100)
            }
            // Called before the view is added to any container, with no saved state.
            onCreate(null)
        }
    }

    fun destroy(fragment: Fragment) {
        // The source argument is ignored by the observer, but viewLifecycleOwner throws when the
        // fragment has no view.
        observer?.onStateChanged(fragment.viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
    }
}
