package app.order

import com.talribex.distributionedition.request.API

/**
 * All fields are mutable globals shared by every caller. current starts at 1 and total at 0.
 */
object Tables {
    var current = 1
    var total = 0
    var popModes = arrayOf(0, 1)
    var mapModes = arrayOf(1, 3)
    var timerModes = arrayOf(2, 3)

    // The platform's order mode (map_switch of /v1/orderConfig/index) picks the home tabs: pop-up
    // grabbing or the list with grab buttons (plus the 5 s location timer), with or without the map.
    fun popTypes() = popModes
    fun mapTypes() = mapModes
    fun timerTypes() = timerModes
    fun currentType() = current

    /** Takes the order mode from the server; on failure the last one stays. */
    suspend fun refresh() {
        API.getOrderConfig(false).data?.let { current = it.orderMode }
    }
}
