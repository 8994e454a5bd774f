/*
 * Reads string and boolean settings from one private SharedPreferences file, trying each key first
 * with a "flutter." prefix, then unprefixed, then the caller's default.
 */
package me.xgmm.mark_cup

import android.content.Context
import android.content.SharedPreferences

object StickerWidgetUtils {
    private const val prefsName = "HomeWidgetPreferences"

    fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    fun stringPref(
        prefs: SharedPreferences,
        key: String,
        fallback: String = ""
    ): String {
        // The null default lets a missing prefixed key fall through to the unprefixed lookup.
        return prefs.getString("flutter.$key", null)
            ?: prefs.getString(key, fallback)
            ?: fallback
    }

    fun boolPref(
        prefs: SharedPreferences,
        key: String,
        default: Boolean
    ): Boolean {
        val value = prefs.all["flutter.$key"]
            ?: prefs.all[key]
            ?: return default

        // A stored "true" or "false" string parses case-sensitively, so "True" and any other type
        // yield default.
        return when (value) {
            is Boolean -> value
            is String -> value.toBooleanStrictOrNull() ?: default
            else -> default
        }
    }
}
