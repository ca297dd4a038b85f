package app.order

// icon 为 drawable 资源 ID
enum class OrderType(val iconType: Int, val icon: Int) {
    /**
     * Fallback for unmatched iconType values, with 0 in place of an icon.
     */
    Null(0, 0),
    Send(1, 2131230913),
    SendVIP(11, 2131230915),
    SendCake(21, 2131230914),
    SendVIPCake(31, 2131230916),
    SendYouPin(41, 2131230917),
    Buy(2, 2131230909),
    BuyVIP(12, 2131230911),
    BuyCake(22, 2131230910),
    BuyVIPCake(32, 2131230912),
    Take(3, 2131230923),
    TakeVIP(13, 2131230925),
    TakeCake(23, 2131230924),
    TakeVIPCake(33, 2131230926);

    companion object OrderTypeLookup {
        /**
         * Linear scan in declaration order where the first match wins, so iconType values must
         * stay unique. An unmatched value returns Null.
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
