package adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.util.dpToPxRounded
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker

/** The map's info window: a white bubble with the marker's title and snippet (e.g. "距起点 1.2公里"). */
class InfoWindowAdapter(private val context: Context) : AMap.InfoWindowAdapter {
    override fun getInfoWindow(marker: Marker): View = TextView(context).apply {
        text = listOfNotNull(marker.title, marker.snippet).joinToString(" ")
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.WHITE)
        setPadding(8.dpToPxRounded(), 4.dpToPxRounded(), 8.dpToPxRounded(), 4.dpToPxRounded())
    }

    override fun getInfoContents(marker: Marker): View? = null
}
