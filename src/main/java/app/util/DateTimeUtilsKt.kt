/*
 * Formats epoch timestamps and Date values as text in a fixed-offset zone, measures elapsed time,
 * and splits durations into day, hour, minute and second parts. Durations are first converted to
 * milliseconds with toMillis, then countUnits and remainderIn divide by TimeUnit.millis.
 * formatTimestamp and elapsedSince treat values shorter than 13 digits as seconds, while
 * formatEpoch always takes its value as milliseconds. Each formatting call builds its own
 * SimpleDateFormat.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 将时间戳格式化为文本（例如 "14:32:10"）
 */
fun Long.formatTimestamp(
    pattern: String = "HH:mm:ss",
    timeZone: TimeZoneId = TimeZoneId.GMT8
): String {
    // The digit count decides the unit: 1700000000 has 10 digits, so it becomes 1700000000000 ms.
    val ts = if (this.toString().length < 13) this * 1000 else this
    val formatter = SimpleDateFormat(pattern, Locale.getDefault()).apply {
        this.timeZone = TimeZone.getTimeZone(timeZone.zoneId)
    }
    return formatter.format(Date(ts))
}

/**
 * 计算当前时间与该时间戳之间相差的毫秒数（不足13位的时间戳按秒处理）
 */
fun Long.elapsedSince(): Long {
    val nowTime = Calendar.getInstance().timeInMillis
    val thenTime = if (this.toString().length < 13) this * 1000 else this
    return nowTime - thenTime
}

/**
 * 将该数值按指定单位换算为完整的分钟数
 */
fun Long.minutesOf(unit: TimeUnit = TimeUnit.MillSecond): Int {
    // The result is truncated, so 90000 ms gives 1 minute.
    return (toMillis(unit).countUnits(TimeUnit.Minute)).toInt()
}

/**
 * 将毫秒时间戳格式化为日期文本（例如 "2024-12-13"）
 */
fun Long.formatEpoch(
    pattern: String = "yyyy-MM-dd",
    timeZone: TimeZoneId = TimeZoneId.GMT8
): String? {
    val formatter = SimpleDateFormat(pattern, Locale.getDefault()).apply {
        this.timeZone = TimeZone.getTimeZone(timeZone.zoneId)
    }
    return formatter.format(Date(this))
}

/**
 * 将 Date 类型转换为对应格式的字符串（例如 "20241213143210"）
 *
 * @param pattern 时间格式，默认是 "yyyyMMddHHmmss"
 * @return 格式化后的时间字符串
 */
fun Date.formatDate(
    pattern: String = "yyyyMMddHHmmss",
    timeZone: TimeZoneId = TimeZoneId.GMT8
): String {
    val format = SimpleDateFormat(pattern, Locale.getDefault())
    format.timeZone = TimeZone.getTimeZone(timeZone.zoneId)
    return format.format(this)
}

/**
 * 将时长格式化为文本，各部分后面拼接对应的后缀，后缀为 null 的部分不显示
 */
fun Long.formatDuration(
    // 后缀
    sec: String? = null,
    min: String? = null,
    hour: String? = null,
    day: String? = null,
    isShowZero: Boolean = true,           // 是否显示0
    unit: TimeUnit = TimeUnit.Second      // 默认传参单位:秒
): String {
    val sb = StringBuilder()
    val millis = toMillis(unit)

    // 使用 countUnits 计算各个时间单位
    val dayCount = millis.countUnits(TimeUnit.Day)
    // Each part is the remainder below the next larger unit: 90061 seconds gives 1 day, 1 hour, 1
    // minute and 1 second.
    val hourCount = millis.remainderIn(TimeUnit.Day).countUnits(TimeUnit.Hour)
    val minuteCount = millis.remainderIn(TimeUnit.Hour).countUnits(TimeUnit.Minute)
    val secondCount = millis.remainderIn(TimeUnit.Minute).countUnits(TimeUnit.Second)

    if (day != null) {
        if (isShowZero) {
            // %02d pads to at least two digits, so 5 days prints "05" and 123 days prints "123".
            sb.append(String.format("%02d", dayCount)).append(day)
        } else {
            // With isShowZero false, zero parts are skipped entirely and nonzero numbers are not
            // padded.
            if (dayCount > 0) {
                sb.append(dayCount).append(day)
            }
        }
    }

    if (hour != null) {
        if (isShowZero) {
            sb.append(String.format("%02d", hourCount)).append(hour)
        } else {
            if (hourCount > 0) {
                sb.append(hourCount).append(hour)
            }
        }
    }

    if (min != null) {
        if (isShowZero) {
            sb.append(String.format("%02d", minuteCount)).append(min)
        } else {
            if (minuteCount > 0) {
                sb.append(minuteCount).append(min)
            }
        }
    }

    if (sec != null) {
        if (isShowZero) {
            sb.append(String.format("%02d", secondCount)).append(sec)
        } else {
            if (secondCount > 0) {
                sb.append(secondCount).append(sec)
            }
        }
    }

    // This happens when all suffixes are null, or when every shown part is zero with isShowZero
    // false; the output is then "0" plus the seconds suffix, if there is one.
    if (sb.isEmpty()) {
        sb.append(0).append(sec.orEmpty())
    }
    return sb.toString()
}

/**
 * 长整型扩展函数：计算该数值在指定单位下包含多少个完整单位
 */
fun Long.countUnits(unit: TimeUnit): Long {
    // Integer division, so any partial unit is dropped.
    return this.div(unit.millis)
}

fun String.formatDateDots(): String {
    // Expects 8-character yyyyMMdd text such as "20241213", which becomes "2024.12.13"; the
    // characters are not checked to be digits.
    if (this.length != 8) return this  // 格式不合法直接返回

    val year = substring(0, 4)
    val month = substring(4, 6)
    val day = substring(6, 8)

    return "$year.$month.$day"
}

/**
 * 长整型扩展函数：计算该毫秒数除以指定单位后的余数
 */
fun Long.remainderIn(unit: TimeUnit): Long {
    return this.rem(unit.millis)
}

/**
 * 长整型扩展函数：将该数值按指定单位转换为毫秒
 */
fun Long.toMillis(unit: TimeUnit): Long {
    return this.times(unit.millis)
}
