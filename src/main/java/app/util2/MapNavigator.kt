/*
 * Builds a deep-link URI for one of two map apps and starts it, limited to that app's package.
 * When that app is not installed, starting the activity throws, and a toast is shown instead.
 */
package app.util2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.util.showToast
import com.amap.api.maps.model.LatLng

/** Opens a map app with a riding route to a point (GCJ-02, as the app's points are). */
object MapNavigator {
    /**
     * The title is URL-encoded so spaces or '&' don't break the query; a null title becomes an
     * empty name.
     */
    fun openGaoDe(context: Context, title: String?, position: LatLng) = open(context, "com.autonavi.minimap",
        "amapuri://route/plan/?dlat=${position.latitude}&dlon=${position.longitude}&dname=${Uri.encode(title.orEmpty())}&dev=0&t=3")

    /**
     * coord_type=gcj02 states the datum in the link, so the point is passed on without conversion.
     */
    fun openBaiDu(context: Context, title: String?, position: LatLng) = open(context, "com.baidu.BaiduMap",
        "baidumap://map/direction?destination=latlng:${position.latitude},${position.longitude}|name:${Uri.encode(title.orEmpty())}&coord_type=gcj02&mode=riding")

    private fun open(context: Context, appPackage: String, uri: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(appPackage))
        } catch (e: ActivityNotFoundException) {
            context.showToast("未安装该地图应用")
        }
    }
}
