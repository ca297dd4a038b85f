package app.config

/** Marker for configuration objects such as FreezeConfig. */
interface Config
