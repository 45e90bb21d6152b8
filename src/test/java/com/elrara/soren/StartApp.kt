/*
 * Runs the real launch path and prints each screen change, acting for the user and the system
 * where the app waits on them. The start test steps from splash to main and then to a running
 * connection. Each step is bounded by run, which idles the main looper, calls hostPart and prints
 * the screen when its text changes.
 */
package com.elrara.soren

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.elrara.soren.service.V2RayVpnService
import com.elrara.soren.ui.MainActivity
import com.elrara.soren.ui.SplashActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/**
 * Starts the app from its launcher intent against the API server that "soren.api" names, does the
 * host's part (the VPN prompt is granted, a started service is started) and prints the screen as
 * it changes: mvn -q test -Dtest=StartApp -Dsoren.api=http://127.0.0.1:8787
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app: AngApplication = ApplicationProvider.getApplicationContext()
    /**
     * Holds the last printed screen across calls of run, including the switch from splash to main,
     * so a screen is printed only when it differs.
     */
    private var shown = ""

    @Test
    fun start() {
        // Fixes the device id that the app reads; it is the same value the request test expects in
        // the android header.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f0c2a9e31d7b846")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launcher: ${launch.component?.className}, API: ${System.getProperty("soren.api")}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Gives the splash up to 30 seconds to finish; if no activity was started by then, the
        // test only reports where it stopped.
        run(splash, 30) { it.isFinishing }
        val next = shadowOf(splash).nextStartedActivity ?: return println("Splash stopped here.")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        run(main, 5) { false }
        println("Servers: " + main.mainViewModel.serversCache.joinToString { it.config.remarks })
        println("[tap] Connect")
        main.findViewById<View>(R.id.btn_connect).performClick()
        // Waits up to 60 seconds for isRunning, then shows three more seconds of the connected
        // screen.
        run(main, 60) { main.mainViewModel.isRunning.value == true }
        run(main, 3) { false }
    }

    /** Runs the looper for up to [seconds], printing each new screen, until [done]. */
    private fun <A : Activity> run(activity: A, seconds: Int, done: (A) -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end && !done(activity)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            hostPart(activity)
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val screen = AppTest.texts(activity.window.decorView) +
                (dialog?.let { "[dialog]\n" + AppTest.texts(it.window!!.decorView) } ?: "")
            if (screen != shown) {
                shown = screen
                println("== ${activity.javaClass.simpleName}\n" + screen.trim().prependIndent("   "))
            }
            // idleFor advances only the looper's clock; the real sleep gives background work, such
            // as network calls, wall time to progress.
            Thread.sleep(20)
        }
    }

    private fun hostPart(activity: Activity) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val text = dialog?.let { AppTest.texts(it.window!!.decorView) } ?: ""
        // The user's taps on a first start: VPN consent, then the terms of use.
        for ((title, button) in listOf(R.string.vpn_title to R.string.vpn_allow, R.string.agreement_title to R.string.agree)) {
            if (text.contains(app.getString(title))) {
                println("[tap] " + app.getString(button))
                dialog!!.findViewById<View>(R.id.btnGood).performClick()
            }
        }
        // A started-for-result intent is taken as the VPN prompt only while prepare still reports
        // consent missing; the prepare result is cleared before the OK answer.
        shadowOf(activity).nextStartedActivityForResult?.takeIf { android.net.VpnService.prepare(app) != null }?.let {
            println("[system] VPN prompt granted")
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent())
        }
        shadowOf(app).nextStartedService?.let {
            println("[system] starting ${it.component?.shortClassName}")
            // Robolectric only queues service starts, so the requested V2RayVpnService is built
            // here and sent one start command, with flags 0 and start id 1.
            Robolectric.buildService(V2RayVpnService::class.java, it).create().startCommand(0, 1)
        }
    }
}
