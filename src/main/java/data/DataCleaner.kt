package data

import app.util.loadJson
import app.util.saveJson
import com.talribex.distributionedition.bean.OrderBean
import com.talribex.distributionedition.bean.SocketReceiveBean
import com.talribex.distributionedition.entity.SocketBean

/**
 * Locally kept data of the session: the received push messages that the home lists' header shows
 * (newest first, one per msgId, until tapped) and the last order list.
 */
object DataCleaner {
    var cachedOrders: List<OrderBean.ListBean> = emptyList()
        private set

    fun getSocketBeans(): List<SocketBean> = loadJson<Array<SocketBean>>("SOCKET_BEANS").orEmpty().toList()

    private fun saveSocketBeans(list: List<SocketBean>) = saveJson("SOCKET_BEANS", list)

    /** Keeps a received message for the header, replacing an earlier copy with the same msgId. */
    fun cleanUp(bean: SocketReceiveBean) {
        val data = bean.data.takeUnless { it.isJsonNull }?.toString() ?: ""
        val kept = with(bean) { SocketBean(0, type, action, title, content, msgId, sound, data, System.currentTimeMillis()) }
        saveSocketBeans(listOf(kept) + getSocketBeans().filter { it.msgId != bean.msgId })
    }

    /** Drops a message the rider has opened. */
    fun clean(bean: SocketBean) = saveSocketBeans(getSocketBeans().filter { it.msgId != bean.msgId })

    fun cacheOrders(list: List<OrderBean.ListBean>) {
        cachedOrders = list.toList()
    }

    fun clear() {
        cachedOrders = emptyList()
        saveSocketBeans(emptyList())
    }
}
