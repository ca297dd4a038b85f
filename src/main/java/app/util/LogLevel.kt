package app.util

/* ---------- 通用枚举 ---------- */
enum class LogLevel { INFO, WARN, ERROR }
