/*
 * Callback pair for the app moving to foreground and background.
 */
package app.util

interface LoadCallback {
    fun onAppForeground()

    fun onAppBackground()
}
