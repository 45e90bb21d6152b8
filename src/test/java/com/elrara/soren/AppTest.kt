/*
 * Gives every test class the same fresh start and the helpers to drive the app. Before each test
 * it copies the data directory into a new temporary folder and starts ApiServer on a free port
 * over that copy. It sets the server's base as system property soren.api and resets the static
 * state that V2RayServiceManager, SplashActivity and AdManager keep between tests. Tests change
 * the served data with editImport or writeData before they call launchSplash or launchMain. They
 * then use waitFor to advance the main looper while the app's background threads work.
 */
package com.elrara.soren

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import apiserver.ApiServer
import com.elrara.soren.service.V2RayServiceManager
import com.elrara.soren.service.V2RayVpnService
import com.elrara.soren.ui.MainActivity
import com.elrara.soren.ui.SplashActivity
import com.elrara.soren.ui.fragments.HomeFragment
import com.elrara.soren.utils.FileManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/**
 * Starts the stand-in API server on a copy of its data and clears what the singletons keep
 * between tests.
 */
abstract class AppTest {
    lateinit var server: ApiServer
    lateinit var dataDir: Path
    val app: AngApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        // Each test gets its own copy, so edits made by one test never reach the next; the source
        // path is relative to the working directory.
        dataDir = Files.createTempDirectory("soren-data")
        // The stream from Files.list holds a directory handle, so use closes it once every file is
        // copied.
        Files.list(Paths.get("stubs", "api-server", "data")).use { files ->
            files.forEach { Files.copy(it, dataDir.resolve(it.fileName)) }
        }
        // Port 0 lets the system choose a free port; base() and port() then report the one it
        // chose.
        server = ApiServer.start(0, dataDir)
        System.setProperty("soren.api", server.base())
        // A null prepare result makes VpnService.prepare report that permission is already
        // granted, so no consent activity gets in the way.
        ShadowVpnService.setPrepareResult(null)
        // A device has an ANDROID_ID; Robolectric's is empty.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f0c2a9e31d7b846")
        // These fields are static, so they can carry over from an earlier test in the same process
        // unless they are reset here.
        V2RayServiceManager.v2rayPoint.stopLoop()
        V2RayServiceManager.timerJob?.cancel()
        SplashActivity.isNeedToStop = false
        SplashActivity.adClicked = false
        AdManager.interstitialAd2 = null
        // The terms were agreed on an earlier start; SplashFlowTest clears this for a first start.
        FileManager.set("AGREED", true)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Edits the "import" answer; settings are under "settings". */
    fun editImport(edit: (JsonObject) -> Unit) {
        val file = dataDir.resolve("import.json")
        // The whole file is parsed into a tree, edited in place and written back compactly, so
        // other keys keep their values.
        val json = JsonParser.parseString(Files.readString(file)).asJsonObject
        edit(json)
        Files.writeString(file, json.toString())
    }

    fun writeData(name: String, text: String) {
        Files.writeString(dataDir.resolve(name), text)
    }

    /** Runs the main looper (its clock too) and lets background threads work until [done]. */
    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean) {
        // The deadline uses wall-clock time, while each round advances the looper's fake clock by
        // 100 ms and runs the tasks that fall due. The condition is checked only after idling, so
        // even a condition that is already true costs 100 ms of looper time. With the default of
        // 20000 ms, about 180 rounds or more fit before fail ends the test.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            // The short real sleep lets worker threads such as pings and the core loop make
            // progress between rounds.
            Thread.sleep(10)
        }
        fail("Timed out")
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its first screen is
     * already drawn on return.
     */
    fun launchSplash(intent: Intent = Intent(app, SplashActivity::class.java)): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    /** Runs the splash flow against the server, then opens the MainActivity it asked for. */
    fun launchMain(): MainActivity {
        val splash = launchSplash()
        waitFor { splash.isFinishing }
        // Building MainActivity from the intent that the splash started keeps whatever extras the
        // splash put on it.
        val main = Robolectric.buildActivity(MainActivity::class.java, nextStarted(splash)).setup().get()
        waitFor { home(main) != null }
        return main
    }

    /**
     * Only the first fragment is checked, so this returns null when nothing is attached yet or
     * when another fragment comes first.
     */
    fun home(main: MainActivity): HomeFragment? = main.supportFragmentManager.fragments.firstOrNull() as? HomeFragment

    /** The next activity that [from] started, or null. */
    fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    /** Does the host's part: creates and starts the service that the app asked for. */
    fun startRequestedService(): ServiceController<V2RayVpnService>? {
        // Returns null while nothing is queued, which lets callers poll this inside waitFor; the
        // queued intent is consumed.
        val intent = shadowOf(app).nextStartedService ?: return null
        return Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
    }

    fun latestDialogText(): String {
        // A missing or dismissed dialog gives an empty string, so contains checks on it simply
        // fail instead of throwing.
        val dialog = ShadowDialog.getLatestDialog() ?: return ""
        if (!dialog.isShowing) return ""
        return texts(dialog.window!!.decorView)
    }

    fun clickDialogButton(id: Int) {
        // Expects a dialog to exist; with none, the call on the null result throws.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    companion object {
        /** The visible text of a view tree, one line a view. */
        fun texts(view: View): String = when {
            view.visibility != View.VISIBLE -> ""
            view is TextView -> view.text.toString() + "\n"
            view is android.view.ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
            else -> ""
        }
    }
}
