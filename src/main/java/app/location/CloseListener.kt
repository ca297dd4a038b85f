package app.location

/** Told by SocketClient when the socket closes, locally or remotely. */
interface CloseListener {
    fun scheduleReconnect()
}
