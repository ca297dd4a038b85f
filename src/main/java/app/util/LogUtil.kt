/*
 * Writes messages to Android's Log at a chosen level. The String extensions do the work, and
 * LogUtil forwards to them for object-style calls.
 */
package app.util

import android.util.Log

/**
 * 打印单条消息
 */
fun log(
    content: String?,
    tag: String = "Logger",
    level: LogLevel = LogLevel.INFO
) {
    // Null content is skipped.
    content?.emit(tag, level)
}

/**
 * The tag stays at its default, "Logger".
 */
fun String.logInfo() = emit(level = LogLevel.INFO)
fun String.logError() = emit(level = LogLevel.ERROR)
fun String.logWarn() = emit(level = LogLevel.WARN)

fun String.emit(
    tag: String = "Logger",
    level: LogLevel = LogLevel.INFO
) {
    // Each LogLevel value maps to the Log method of the same severity.
    when (level) {
        LogLevel.INFO -> Log.i(tag, this)
        LogLevel.WARN -> Log.w(tag, this)
        LogLevel.ERROR -> Log.e(tag, this)
    }
}

/** The call form `LogUtil.logInfo(msg)` of the functions above. */
object LogUtil {
    fun log(content: String?, tag: String = "Logger", level: LogLevel = LogLevel.INFO) = app.util.log(content, tag, level)
    fun logInfo(msg: String) = msg.logInfo()
    fun logWarn(msg: String) = msg.logWarn()
    fun logError(msg: String) = msg.logError()
}
