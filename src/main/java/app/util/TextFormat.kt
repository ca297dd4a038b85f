/*
 * String and number helpers: decimal and distance formatting, the space grouping used by the card
 * and phone input watchers, format checks, and builders that wrap a string in one span or parse it
 * as HTML. Each function keeps no state and returns a new value.
 */
package app.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import androidx.annotation.ColorInt
import androidx.core.text.HtmlCompat

import kotlin.math.roundToInt

/**
 * 描述：字符串格式化工具类
 */

// 保留2位小数
fun Double.formatDecimal(scale: Int = 2) = String.format("%.${scale}f", this)

// 格式化距离，高于或等于1公里显示xx.x公里，低于显示xx米
fun Float.formatDistanceCn() = if (this >= 1000) "${String.format("%.1f", (this / 1000))}公里" else "${this.roundToInt()}米"

// 格式化距离，高于或等于1公里显示xx.xkm，低于显示xxm
fun Float.formatDistanceEn() = if (this >= 1000) "${String.format("%.1f", (this / 1000))}km" else "${this.roundToInt()}m"

// 格式化银行卡号显示，4位加空格
fun String.formatCardNumber(): String {
    // Existing spaces are stripped first, so already-formatted input is regrouped from scratch.
    if (isEmpty()) return ""
    var blankStr: String = ""
    for (c in indices) {
        val thisChar: Char = this[c]
        if (thisChar != ' ') {
            blankStr += thisChar
        }
    }
    var number: Int = 0
    var newStr: String = ""
    for (c in blankStr) {
        // A space goes before the 5th, 9th, 13th, 17th and 21st digit, so "12345678" becomes "1234
        // 5678"; characters after the 24th get no further spaces.
        if (number == 4 || number == 8 || number == 12 || number == 16 || number == 20) {
            newStr += " "
        }
        number++
        newStr += c
    }
    return newStr
}

// 格式化手机号码显示，3-4-4
fun String.formatPhoneNumber(): String {
    if (isEmpty()) return ""
    var blankStr: String = ""
    for (c in indices) {
        val thisChar: Char = this[c]
        if (thisChar != ' ') {
            blankStr += thisChar
        }
    }
    var number: Int = 0
    var newStr: String = ""
    for (c in blankStr) {
        // Gives 3-4-4 grouping: "13800138000" becomes "138 0013 8000"; characters past the 11th
        // stay in the last group.
        if (number == 3 || number == 7) {
            newStr += " "
        }
        number++
        newStr += c
    }
    return newStr
}

// 是否纯小写或大写字母及中文
fun String.isLettersOrChinese() = !isBlank() && Regex("^[a-zA-Z\\u4E00-\\u9FA5]+\$").matches(
    this
)

// 是否全是中文
fun CharSequence.isAllChinese(): Boolean {
    return if (this.isNotEmpty()) {
        var isAll = true
        for (i in indices) {
            // Any character outside 0x4E00..0x9FA5, the same range isLettersOrChinese uses, ends
            // the scan; empty input returns false.
            if (this[i].code !in 0x4e00..0x9fa5) {
                isAll = false
                break
            }
        }
        isAll
    } else false
}

// 判断格式是否Json格式
fun String.isJsonLike(): Boolean {
    // Only the first and last characters are checked, with no parsing or trimming, so surrounding
    // whitespace gives false.
    return (this.startsWith("{") && this.endsWith("}")) || (this.startsWith("[") && this.endsWith("]"))
}

// 判断是否邮箱
fun String.isEmail(): Boolean {
    return if (isBlank()) false else Regex("^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+\$").matches(this)
}

// 返回带颜色spannable样式的文本
fun String.applyColorSpan(@ColorInt color: Int, start: Int = 5, end: Int = this.length): SpannableStringBuilder {
    val spannableText = SpannableStringBuilder(this)
    // The span is set only when start lies inside the string and before end; otherwise the text
    // comes back unstyled. Here start defaults to 5, unlike the other span helpers.
    if (length > start && end > start && start >= 0) {
        spannableText.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannableText
}

// 返回字体大小spannable样式的文本
fun String.applySizeSpan(size: Int, start: Int = 0, end: Int = this.length): SpannableStringBuilder {
    val spannableText = SpannableStringBuilder(this)
    if (length > start && end > start && start >= 0) {
        spannableText.setSpan(AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannableText
}

// 返回字体样式spannable文本
fun String.applyStyleSpan(style: Int = Typeface.BOLD, start: Int = 0, end: Int = this.length): SpannableStringBuilder {
    val spannableText = SpannableStringBuilder(this)
    if (length > start && end > start && start >= 0) {
        spannableText.setSpan(StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannableText
}

// 字符串转成Spanned，支持换行
fun String.toHtmlText(): Spanned = HtmlCompat.fromHtml(this.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT)
