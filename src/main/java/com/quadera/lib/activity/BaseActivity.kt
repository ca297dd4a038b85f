/*
 * Prepares the window and status bar around onCreate, links the activity to SavedStateStore by its
 * class from start to destroy, and keeps at most one LoadingDialog. Subclasses override the three
 * open flags, which are read in onCreate: format and fullscreen flags before super.onCreate,
 * status bar styling after it. The dialog is dismissed in onDestroy before super runs.
 */
package com.quadera.lib.activity

import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.dialog.LoadingDialog
import app.util.BundleCallback
import app.util.SavedStateStore
import app.util.hideKeyboard
import app.util.isNightMode

abstract class BaseActivity : AppCompatActivity(), View.OnClickListener, BundleCallback {

    lateinit var mRootView: FrameLayout

    var dialogShowing = false
    /**
     * Null means no loading dialog is showing; showLoadingDialog replaces any existing one, so
     * there is never more than one.
     */
    private var loadingDialog: LoadingDialog? = null
    open val isTranslucentStatusBar: Boolean = false
    open val isFullScreen: Boolean = false
    /**
     * A var because setupSystemUi forces it to false in night mode, and nothing here sets it back.
     */
    open var isLightStatusBar: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        //在super.onCreate之前设置
        window.setFormat(PixelFormat.TRANSLUCENT)
        //这个是设置全屏
        if (isFullScreen) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        super.onCreate(savedInstanceState)
        //这个是设置状态栏颜色，在super.onCreate之后setupSystemUi
        setupSystemUi()
    }

    override fun onDestroy() {
        // Runs before super.onDestroy, together with the dialog dismissal, so neither the store
        // entry nor the dialog outlives the activity.
        SavedStateStore.forget(javaClass)
        dismissLoadingDialog()
        super.onDestroy()
    }

    override fun restore(bundle: Bundle) {
        /* do nothing */
    }

    override fun onStart() {
        super.onStart()
        // Keyed by javaClass, so two live instances of the same class share one entry;
        // unregistered again in onStop.
        SavedStateStore.register(javaClass, this)
    }

    override fun onStop() {
        SavedStateStore.unregister(javaClass)
        super.onStop()
    }

    fun setupSystemUi() {
        // Fullscreen windows skip all status bar styling, including the light or dark text choice.
        if (isFullScreen) return
        if (isNightMode()) {
            // 如果是夜晚模式，则不使用浅色状态栏
            isLightStatusBar = false
        }
        if (isTranslucentStatusBar) {
            /**
             * 设置SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,意思是Activity全屏显示，但状态栏不会被隐藏覆盖，
             * Activity顶端布局部分会被状态栏遮住。
             * 设置SYSTEM_UI_FLAG_LAYOUT_STABLE。
             * 指定不希望 view 的布局因系统窗口（如输入法）的改变而被改变。（这里需要测试一下）
             */
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            //让窗口负责绘制系统栏背景，这样才能设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            //设置状态栏的颜色为透明
            window.statusBarColor = Color.TRANSPARENT
        }
        // 设置白色状态栏以及黑色文字，false则为黑色状态栏和白色文字
        window.decorView.run {
            // Example: translucent and light gives LAYOUT_FULLSCREEN | LAYOUT_STABLE |
            // LIGHT_STATUS_BAR.
            systemUiVisibility = if (isLightStatusBar) {
                //白色状态显示黑色文字
                systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Clears only the light bit and keeps every other flag.
                systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * With no dialog this only leaves the field null, so repeated calls are harmless.
     */
    open fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * Does nothing once the activity is finishing; it hides the keyboard before showing the new
     * dialog.
     */
    open fun showLoadingDialog(title: String = "") {
        if (isFinishing) return
        if (loadingDialog != null) dismissLoadingDialog()
        this.hideKeyboard()
        loadingDialog = LoadingDialog(this).showLoading(title)
    }

}
