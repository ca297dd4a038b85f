package delivery

import android.os.Bundle
import app.util.SavedStateStore
import com.talribex.distributionedition.activity.order.detail.OrderDetailActivity
import com.talribex.distributionedition.activity.order.manager.OrderManagerFragment
import manager.OrderActions

/** After a delivery: the order's screens reload and its contact record is dropped. */
object DeliveryNotifier {
    fun onDelivered(orderCode: String) {
        OrderActions.forget(orderCode)
        SavedStateStore.callbacks[OrderDetailActivity::class.java.name]?.restore(Bundle())
        SavedStateStore.callbacks[OrderManagerFragment::class.java.name]?.restore(Bundle())
    }
}
