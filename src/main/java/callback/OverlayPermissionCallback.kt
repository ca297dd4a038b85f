package callback

/** Result of asking for the overlay (draw over other apps) permission */
fun interface OverlayPermissionCallback {
    fun onResult(isOpen: Boolean)
}
