package android.gpswox.com.gpswoxclientv3

import android.gpswox.com.gpswoxclientv3.mainScreen.MainActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonParser
import net.alexandroid.shpref.ShPref
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import trackingserver.TrackingServer
import java.io.File
import java.time.Duration

/**
 * The server stand-in on a copy of an account file, with the login state that the login screen
 * stores, and the app launched against it.
 */
class LoggedInApp(account: File = File("stubs/server/account.json"), userHash: String? = null) {

    val accountFile: File = File.createTempFile("account", ".json").apply { deleteOnExit(); writeText(account.readText()) }
    val server = TrackingServer(accountFile)
    private lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val viewModel: MainFragmentsSharedViewModel
        get() = ViewModelProviders.of(activity).get(MainFragmentsSharedViewModel::class.java)

    init {
        val storedHash = JsonParser.parseString(accountFile.readText()).asJsonObject["user_api_hash"].asString
        ShPref.put("base_app_url", server.baseUrl)
        ShPref.put("user_hash_key_api", userHash ?: storedHash)
        ShPref.put("key_checklist_qr_code", "{\"view\":true}")
    }

    /** Launches the app and waits until the selected device's stop duration and address are shown. */
    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { text(R.id.tvDeviceStopDuration) != "" && text(R.id.tvDeviceAddress) != "-" }
        return activity
    }

    fun pause() = controller.pause()

    fun text(id: Int): String = activity.findViewById<TextView>(id)!!.text.toString()

    fun editAccount(old: String, new: String) = accountFile.writeText(accountFile.readText().replace(old, new))

    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.stop()
    }
}

/** Runs the main looper, laying out the screen, until the condition holds or the time is up. */
fun idleUntil(millis: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** The texts of the shown views below this one, in layout order. */
fun shownTexts(view: View): List<String> = when {
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    view is TextView && view.isShown && view.text.isNotEmpty() -> listOf(view.text.toString())
    else -> emptyList()
}
