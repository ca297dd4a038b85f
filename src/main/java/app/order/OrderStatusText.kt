/*
 * Maps integer order status codes to display text.
 */
package app.order

object OrderStatusText {
    val cancelledStatuses = arrayOf(1, 7, 9)
    val activeStatuses = arrayOf(2, 3)
    val completedStatuses = arrayOf(5, 6)

    /**
     * The arrays are checked first, then single codes; unlisted codes such as 8 or 10 fall to
     * else.
     */
    fun statusText(status: Int): String {
        return when {
            status in cancelledStatuses -> "已取消"
            status in completedStatuses -> "已完成"
            status == 4 -> "配送中"
            status == 3 -> "已接单"
            status == 2 -> "待接单"
            status == 11 -> "已就位"
            else -> "未知"
        }
    }

}
