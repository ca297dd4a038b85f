package app.util

interface LoadCallback {
    fun onStart2()

    fun onFinish()
}
