// Stand-in for AMap 3D map SDK (com.amap.api.maps): not served here; only the members this app calls.
package com.amap.api.maps

import android.content.Context

/** Records the privacy consent the SDK must be told about before a map is made. */
object MapsInitializer {
    var isPrivacyShown = false; private set
    var isPrivacyAgreed = false; private set

    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) { isPrivacyShown = isContains && isShow }

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) { isPrivacyAgreed = isAgree }
}
