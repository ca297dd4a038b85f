/*
 * Keeps a global reference to the current BaseActivity plus small helpers for colors, keyboard
 * hiding and a night-mode check.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.quadera.lib.activity.BaseActivity

/**
 * 描述：视图工具类
 */
// 全局BaseActivity变量
var currentActivity: BaseActivity? = null

/**
 * The JVM name avoids a clash with the getter getCurrentActivity() that Kotlin generates for the
 * property above.
 */
@JvmName("currentActivityOrNull")
fun getCurrentActivity(): BaseActivity? = currentActivity

/**
 * Color.parseColor throws IllegalArgumentException for strings it cannot parse.
 */
@ColorInt
fun parseColorHex(colorHex: String) = Color.parseColor(colorHex)

// 隐藏软键盘
fun Activity.hideKeyboard() {
    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

// 是否夜间模式，固定返回false
fun Context.isNightMode(): Boolean {
    // Always false, whatever the system configuration.
    return false
}

// 获取当前Activity对应的颜色
@ColorInt
fun Context.getContextColor(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

// 获取View对应的颜色
@ColorInt
fun View.getViewColor(@ColorRes colorRes: Int): Int = this.context.getContextColor(colorRes)
