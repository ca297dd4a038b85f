/*
 * Sorts an integer reading into one of four quality levels by range; each level has a display
 * label and, except Good, a hint text.
 */
package app.order

enum class NetworkQuality(val range: IntRange) {
    Good(1..199),
    Generic(200..499),
    Bad(500..Int.MAX_VALUE),
    None(Int.MIN_VALUE..0);

    val label: String get() = when (this) {
        Good -> "良好"
        Generic -> "一般"
        Bad -> "较差"
        None -> "无网络"
    }

    val hint: String? get() = when (this) {
        Good -> null
        Generic -> "存在网络延迟，请到空旷地带并重新检测"
        Bad -> "请到空旷地带或检查手机网络是否正常"
        None -> "请开启WIFI或移动网络以获取订单"
    }

    companion object NetworkQualityLookup {
        /**
         * True only for 1 through 499; for example, 500 and 0 both give false.
         */
        fun isUsable(value: Int): Boolean {
            return value in Good.range || value in Generic.range
        }

        /**
         * The four ranges cover every Int without overlap, so else catches only None's range, for
         * example -5 or 0.
         */
        fun fromValue(value: Int): NetworkQuality {
            return when {
                (value in Good.range) -> Good
                (value in Generic.range) -> Generic
                (value in Bad.range) -> Bad
                else -> None
            }
        }
    }
}
