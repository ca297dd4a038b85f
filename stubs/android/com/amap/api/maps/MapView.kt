// Stand-in for AMap 3D map SDK (com.amap.api.maps): not served here; only the members this app calls.
package com.amap.api.maps

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout

/** A plain view holding the map's markers and lines; see [AMap]. */
open class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val map = AMap(this)

    init {
        setWillNotDraw(false)
        map.mapType = AMap.MAP_TYPE_NORMAL
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() = map.destroy()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        map.onLayout()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        map.draw(canvas)
    }
}

class TextureMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MapView(context, attrs)
