/*
 * Reads and writes string settings in the app-private preferences file "sonic_driver". Writes use
 * apply, so they are saved in the background, and clearPrefs erases every key.
 */
package com.syrafen.driver.data

import android.content.Context
import android.content.SharedPreferences

private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences("sonic_driver", Context.MODE_PRIVATE)

/** An absent key reads as "". */
fun readPref(context: Context, key: String): String = prefs(context).getString(key, "") ?: ""

fun savePref(context: Context, key: String, value: String) {
    prefs(context).edit().putString(key, value).apply()
}

fun clearPrefs(context: Context) {
    prefs(context).edit().clear().apply()
}
