/*
 * Activity lifecycle observer for a texture map view. Every lateinit field must be set before the
 * first event arrives, or an exception is thrown. It adds the view on create, forwards resume and
 * pause, and on destroy drops the manager's bindObserver.
 */
package com.quadera.lib.widget

import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.amap.api.maps.TextureMapView

import shared.core.base.map.TextureMapManager

class TextureMapManagerBind1 : LifecycleEventObserver {
    lateinit var manager: TextureMapManager
    lateinit var mapView: TextureMapView
    lateinit var container: ViewGroup
    lateinit var activity: AppCompatActivity

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> container.addView(mapView)
            Lifecycle.Event.ON_RESUME -> mapView.onResume()
            Lifecycle.Event.ON_PAUSE -> mapView.onPause()
            Lifecycle.Event.ON_DESTROY -> {
                // Removes whatever bindObserver the manager holds, which need not be this
                // instance, then clears it.
                manager.bindObserver?.let(activity.lifecycle::removeObserver)
                manager.bindObserver = null
                mapView.onDestroy()
            }
            else -> {}
        }
    }
}
