/*
 * Pairs each order kind's numeric type code with a drawable icon, and finds a kind from its code.
 */
package app.order

import com.talribex.distributionedition.R

// icon 为 drawable 资源 ID
enum class OrderType(val iconType: Int, val icon: Int) {
    /**
     * Null's icon 0 is not a valid drawable ID; fromIconType also returns Null for codes that
     * match nothing.
     */
    Null(0, 0),
    /**
     * The codes in each group share a ones digit (1, 2 or 3), while the tens digit runs from 0 up
     * to 4.
     */
    Send(1, R.drawable.icon_order_send),
    SendVIP(11, R.drawable.icon_order_send_vip),
    SendCake(21, R.drawable.icon_order_send_cake),
    SendVIPCake(31, R.drawable.icon_order_send_vip_cake),
    SendYouPin(41, R.drawable.icon_order_send_youpin),
    Buy(2, R.drawable.icon_order_buy),
    BuyVIP(12, R.drawable.icon_order_buy_vip),
    BuyCake(22, R.drawable.icon_order_buy_cake),
    BuyVIPCake(32, R.drawable.icon_order_buy_vip_cake),
    Take(3, R.drawable.icon_order_take),
    TakeVIP(13, R.drawable.icon_order_take_vip),
    TakeCake(23, R.drawable.icon_order_take_cake),
    TakeVIPCake(33, R.drawable.icon_order_take_vip_cake);

    companion object OrderTypeLookup {
        /**
         * Scans every value in order and returns the first match; 42 or 0 gives Null.
         */
        fun fromIconType(value: Int): OrderType {
            for (v in OrderType.values()) {
                if (v.iconType == value) {
                    return v
                }
            }
            return Null
        }
    }
}
