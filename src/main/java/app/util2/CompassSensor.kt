/*
 * Turns rotation-vector readings into a heading for one listener. register() subscribes at UI rate
 * when the device has the sensor, and unregister() stops it. Each event goes through a rotation
 * matrix to an orientation, and its azimuth is passed on in degrees.
 */
package app.util2

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** The device heading (degrees clockwise from north) from the rotation-vector sensor. */
class CompassSensor(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var rotationListener: ((Float) -> Unit)? = null

    fun setRotationListener(listener: ((Float) -> Unit)?) {
        rotationListener = listener
    }

    fun register() {
        // Without a rotation-vector sensor nothing is registered, and the listener is never
        // called.
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun unregister() = sensorManager.unregisterListener(this)

    override fun onSensorChanged(event: SensorEvent) {
        val matrix = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        SensorManager.getOrientation(matrix, orientation)
        // Azimuth comes in radians from -π to π, so headings run from -180 to 180, e.g. west is
        // -90 rather than 270.
        rotationListener?.invoke(Math.toDegrees(orientation[0].toDouble()).toFloat())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
