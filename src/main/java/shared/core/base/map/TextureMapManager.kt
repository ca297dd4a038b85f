package shared.core.base.map

import androidx.lifecycle.LifecycleEventObserver

/** Holds the lifecycle observer (TextureMapManagerBind1/2) that ties a TextureMapView to its screen. */
class TextureMapManager {
    var bindObserver: LifecycleEventObserver? = null
}
