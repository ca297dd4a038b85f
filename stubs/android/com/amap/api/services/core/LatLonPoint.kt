// Stand-in for AMap search SDK (com.amap.api.services.core): not served here; only the members this app calls.
package com.amap.api.services.core

data class LatLonPoint(var latitude: Double, var longitude: Double)

class AMapException(message: String) : Exception(message)
