/*
 * Each unit holds its length in milliseconds, derived from the previous unit, so Day is 86400000.
 */
package app.util

enum class TimeUnit(val millis: Long) {

    MillSecond(1L),
    Second(MillSecond.millis * 1000),
    Minute(Second.millis * 60),
    Hour(Minute.millis * 60),
    Day(Hour.millis * 24),
    ;

    override fun toString(): String {
        return millis.toString();
    }
}
