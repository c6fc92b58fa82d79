package android.gpswox.com.gpswoxclientv3

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app in Robolectric against the server stand-in and prints what its screen shows.
 * `mvn -B -q test -Dtest=RunApp`, with -Daccount=PATH for another account file.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        val app = LoggedInApp(File(System.getProperty("account", "stubs/server/account.json")))
        val activity = app.launch()
        shownTexts(activity.window.decorView).forEach { println(it) }
        ShadowToast.getTextOfLatestToast()?.let { println("Message: $it") }
        app.close()
    }
}
