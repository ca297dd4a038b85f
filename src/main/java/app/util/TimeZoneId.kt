/*
 * Fixed-offset zone IDs that the formatters pass to TimeZone.getTimeZone.
 */
package app.util

enum class TimeZoneId(val zoneId: String) {

    GMT8("GMT+8"),
    GMT0("GMT+0")

    ;
}
