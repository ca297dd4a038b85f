/*
 * Tests the photo screen that an order panel opens when pickup or delivery needs photos. Each test
 * opens the activity with an order code, a type (1 in the pickup test, 2 in the delivery test),
 * required set to true and the order's state. It then taps the last grid tile and answers the
 * camera intent by writing a JPEG into the file that the intent's output Uri names. After
 * submitting, it reads the order's new state, photos and the server's uploads. The third test
 * denies the camera and checks that no capture intent is ever started.
 */
package com.talribex.distributionedition.order

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.order.detail.PhotoActivity
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import androidx.core.content.FileProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    /**
     * A new signed-in rider for each test instance, so orders made here stay apart from other
     * tests.
     */
    private val rider = newRider()
    private val app = RuntimeEnvironment.getApplication()
    // FileProvider keeps each authority's roots in a static cache: drop the last test's (its own cache dir).
    init { (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear() }

    /** The screen as the order panel opens it: the order needs photos. */
    private fun open(code: String, type: Int, state: Int): ActivityController<PhotoActivity> = Robolectric.buildActivity(PhotoActivity::class.java,
        orderIntent(PhotoActivity::class.java, code).putExtra("type", type).putExtra("required", true).putExtra("orderState", state)).setup()
    /**
     * Lays the grid out so that it has child views, then clicks the root container of the last
     * child, which is the add tile.
     */
    private fun PhotoActivity.tapAddTile() {
        val grid = findViewById<RecyclerView>(R.id.UI_Recycler)
        grid.measure(0, 0); grid.layout(0, 0, 1000, 1000)
        grid.getChildAt(grid.childCount - 1).findViewById<RelativeLayout>(R.id.UI_Root_Container).performClick()
    }
    /** Answers the camera intent as the camera app does: a picture in the file the intent names. */
    private fun PhotoActivity.takePhoto(): File {
        tapAddTile()
        // The screen starts the camera for a result, and this takes that recorded start.
        val camera = shadowOf(this).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output Uri must come from the app's FileProvider authority, which is the package
        // name plus ".provider".
        assertEquals("$packageName.provider", uri.authority)
        // The Uri's last path segment is used as a file name in externalCacheDir. The picture has
        // to land there for the screen to find it.
        val file = File(externalCacheDir, uri.lastPathSegment!!)
        file.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Returns RESULT_OK with no data, since the picture is already in the file.
        shadowOf(this).receiveResult(camera.intent, Activity.RESULT_OK, null)
        return file
    }
    private fun PhotoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pickupPhotoIsUploadedAndTheOrderPickedUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val o = newOrder("HZ1004", 11, rider.id)
        val act = open(o.order_code, 1, 11).get()
        assertEquals("确认取件", act.text(R.id.UI_Submit))
        act.takePhoto()
        // The counter moves to 1/3 once the screen has taken the file in; only then is submit
        // pressed.
        waitUntil { act.text(R.id.UI_PhotoCount) == "1/3" }
        act.findViewById<Button>(R.id.UI_Submit).performClick()
        waitUntil { act.isFinishing }
        assertEquals("取件成功", ShadowToast.getTextOfLatestToast())
        // Submitting moves the order from 11 to 4. Its photo list under key "11", the state it was
        // in, holds one name, and that name must be among the server's uploads.
        assertEquals(4, o.order_state)
        assertTrue(o.photos["11"]!!.single() in Backend.server.state.uploads)
    }

    @Test
    fun deliveryPhotoDeliversTheOrderAndTheFilesGoWithTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val o = newOrder("HZ1004", 4, rider.id)
        val screen = open(o.order_code, 2, 4)
        val act = screen.get()
        val file = act.takePhoto()
        waitUntil { act.text(R.id.UI_PhotoCount) == "1/3" }
        act.findViewById<Button>(R.id.UI_Submit).performClick()
        waitUntil { act.isFinishing }
        // Delivery moves the order from 4 to 5 and stores one photo under key "4", the state
        // before the change.
        assertEquals(5, o.order_state)
        assertEquals(1, o.photos["4"]!!.size)
        // Running the screen through pause, stop and destroy must delete the photo file it made.
        screen.pause().stop().destroy()
        assertFalse(file.exists())
    }

    @Test
    fun deniedCameraShowsTheDenialAndSubmitWaitsForAPhoto() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val act = open(newOrder("HZ1004", 11, rider.id).order_code, 1, 11).get()
        // With required set and no photo yet, submit starts out disabled.
        assertFalse(act.findViewById<Button>(R.id.UI_Submit).isEnabled)
        act.tapAddTile()
        waitUntil { shadowOf(act).lastRequestedPermission != null }
        val asked = shadowOf(act).lastRequestedPermission
        // The denial is delivered by hand, using the request's own code and permissions.
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("相机权限禁用，调用相机失败", ShadowToast.getTextOfLatestToast())
        // Drains every recorded start; none may carry the capture action.
        assertTrue(generateSequence { shadowOf(act).nextStartedActivity }.none { it.action == MediaStore.ACTION_IMAGE_CAPTURE })
    }
}
