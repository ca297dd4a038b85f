package com.talribex.distributionedition.background

import app.config.ResourcesConfigStore
import app.location.LocationTracker
import com.talribex.distributionedition.entity.ResourcesConfigBean
import com.talribex.distributionedition.waitUntil
import event.BusEvent
import event.EventType
import org.greenrobot.eventbus.Subscribe
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** Stores the location config as the splash does ([lbs] 1 = AMap) and takes one AMap fix at [lat],[lng]. */
fun fixAt(lat: Double, lng: Double, lbs: Int = 1) {
    ResourcesConfigStore.save(ResourcesConfigBean(lbs = lbs))
    System.setProperty("amap.location", "$lat,$lng")
    LocationTracker(RuntimeEnvironment.getApplication()).startOnce()
    waitUntil { LocationTracker.getLastLocation()?.latitude == lat }
}

/** The BusEvents posted while registered with EventBus. */
class Events {
    val list = CopyOnWriteArrayList<BusEvent>()
    @Subscribe fun on(e: BusEvent) { list += e }
    fun of(type: EventType) = list.filter { it.type == type }
}
