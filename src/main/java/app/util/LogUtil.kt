package app.util

/**
 * 打印单条消息
 */
fun log(
    content: String?,
    tag: String = "Logger",
    level: LogLevel = LogLevel.INFO
) {
    // Null content is skipped; emit has an empty body, so nothing is output.
    content?.emit(tag, level)
}

fun String.logInfo() = emit(level = LogLevel.INFO)
fun String.logError() = emit(level = LogLevel.ERROR)
fun String.logWarn() = emit(level = LogLevel.WARN)

// 目前不输出任何日志
fun String.emit(
    tag: String = "Logger",
    level: LogLevel = LogLevel.INFO
) {
}
