package app.util

import android.content.Context
import android.content.SharedPreferences
import com.talribex.distributionedition.App
import com.talribex.distributionedition.request.gson

/**
 * The app's preferences file (named after the package, as elsewhere in the app). The stores keep
 * their objects here as JSON, since Realm's native database does not load on this host.
 */
val prefs: SharedPreferences get() = App.instance.getSharedPreferences(App.instance.packageName, Context.MODE_PRIVATE)

inline fun <reified T> loadJson(key: String): T? = prefs.getString(key, null)?.let { gson.fromJson(it, T::class.java) }

fun saveJson(key: String, value: Any?) = prefs.edit().putString(key, value?.let { gson.toJson(it) }).apply()
