// Stand-in for the ShPref library, which no reachable registry serves: the calls this app makes,
// on the app's own SharedPreferences.
package net.alexandroid.shpref

import android.content.Context
import android.content.SharedPreferences

object ShPref {

    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    /** The stored text, or null when the key is unset. */
    fun getString(key: String): String? = preferences.getString(key, null)

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    /** Stores an Int as an Int and anything else as text; a null value removes the key. */
    fun put(key: String, value: Any?) {
        val editor = preferences.edit()
        when (value) {
            null -> editor.remove(key)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
