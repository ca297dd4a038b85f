/*
 * Shows a draggable floating panel with a refresh button, sized to three quarters of the screen in
 * each direction and tagged with a fixed name. Tapping the button reopens the main screen when the
 * app is in the background. In the foreground, it posts a REFRESH_POP_ORDER event for listeners
 * instead.
 */
package app.popup

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.TextView

import event.EventType
import event.BusEvent

import com.talribex.distributionedition.App
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity

import app.util2.ScreenUtils

import org.greenrobot.eventbus.EventBus

import anim.DefaultAnimator
import enums.ShowPattern
import floatwindow.PopupBuilder

class RefreshPopup {

    /**
     * A fixed tag shared by every panel this class shows.
     */
    private val appTag = "RefreshEasy"

    fun show(activity: Activity) {
        // Size uses integer division before multiplying: a 1080-pixel width gives 1080 / 4 * 3 =
        // 810.
        PopupBuilder
            .with(App.getInstance())
            .setLayout(R.layout.refresh_tag) { view -> bindRefreshClick(activity,view) }
            .setShowPattern(ShowPattern.ALL_TIME)
            .setTag(appTag)
            .setDragEnable(true)
            .hasEditText(false)
            .setSize(ScreenUtils.getScreenWidth(activity) / 4 * 3, ScreenUtils.getScreenHeight(activity) / 4 * 3)
            .setGravity(Gravity.CENTER)
            .setLayoutChangedGravity(Gravity.CENTER)
            .setAnimator(DefaultAnimator())
            .registerCallback { }
            .show()
    }

    companion object {
        private fun bindRefreshClick(activity: Activity,view: View) {
            view.findViewById<TextView>(R.id.refresh).setOnClickListener { onRefreshClicked(activity,it) }
        }

        private fun onRefreshClicked(activity: Activity,view: View) {
            // A background app gets MainActivity started with the new-task flag, since the
            // Activity may not be in front; a foreground app only gets the refresh event.
            if (App.getInstance().isBackground()) {
                val mainIntent = Intent(activity, MainActivity::class.java)
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(mainIntent)
            } else {
                EventBus.getDefault().post(BusEvent(EventType.REFRESH_POP_ORDER))
            }
        }
    }
}
