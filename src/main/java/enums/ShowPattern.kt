package enums

/** When a float window shows: ALL_TIME keeps it over this app and over other apps. */
enum class ShowPattern { ALL_TIME }
