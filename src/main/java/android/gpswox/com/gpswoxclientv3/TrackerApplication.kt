/*
 * Initialises ShPref when the process starts, before any activity reads preferences.
 */
package android.gpswox.com.gpswoxclientv3

import android.app.Application
import net.alexandroid.shpref.ShPref

class TrackerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        ShPref.init(this)
    }
}
