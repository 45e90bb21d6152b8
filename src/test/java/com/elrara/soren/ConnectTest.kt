/*
 * VpnTest sets the served settings before each test to turn off the in-connection health test and
 * use a connect timeout of 1000. After each test it clears what V2RayServiceManager holds and
 * closes the sockets that slowPort opened. ConnectTest uses launchMain, then taps connect: the app
 * pings the configs, picks one, and asks for V2RayVpnService, which connect() starts through
 * startRequestedService. Links from link() point at ApiServer's own port, so connections to them
 * are answered. Port 9 is expected to give no answer, and slowPort gives one that hangs until it
 * times out.
 */
package com.elrara.soren

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.elrara.soren.service.V2RayServiceManager
import com.elrara.soren.service.V2RayVpnService
import com.elrara.soren.ui.MainActivity
import com.elrara.soren.ui.SplashActivity
import com.elrara.soren.util.AngConfigManager
import com.elrara.soren.util.MessageUtil
import com.elrara.soren.util.MmkvManager
import com.elrara.soren.util.V2rayConfigUtil
import com.elrara.soren.utils.FileManager
import com.elrara.soren.viewmodel.MainViewModel
import com.google.gson.Gson
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** Resets what the service's singleton keeps; no health test and a long ping wait unless a test sets them. */
abstract class VpnTest : AppTest() {
    @Before
    fun calmDefaults() = settings("isTestConfigActive" to false, "connectTimeout" to 1000)

    @After
    fun resetVpn() {
        // The loop is stopped and the timer job cancelled before the references are cleared, so
        // nothing keeps running into the next test.
        V2RayServiceManager.v2rayPoint.stopLoop()
        V2RayServiceManager.timerJob?.cancel()
        V2RayServiceManager.timerJob = null
        V2RayServiceManager.isTestConfigActiveLiveData.value = false
        V2RayServiceManager.isTestingConfig = false
        V2RayServiceManager.serviceControl = null
        V2RayServiceManager.currentActivity.value = ""
        V2RayServiceManager.minPingNumber = null
        V2RayServiceManager.timerLiveData.value = null
        V2RayServiceManager.guid = ""
        held.forEach { it.close() }
    }

    /**
     * Filled by slowPort and closed in resetVpn.
     */
    private val held = mutableListOf<Closeable>()

    /** A server whose accept queue is full: a connect to it waits until it times out. */
    fun slowPort(): Int {
        // The server never calls accept and its backlog is 1, so queued connections are never
        // taken.
        val s = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also { held += it }
        // Three filler connects of 300 ms each fill the queue; runCatching drops the ones that
        // time out. Each socket is held so that it can be closed later.
        repeat(3) { runCatching { Socket().also { held += it }.connect(s.localSocketAddress, 300) } }
        return s.localPort
    }

    /**
     * Each value goes through Gson, so 1000 stays a number and "plus" a string. An existing key is
     * overwritten.
     */
    fun settings(vararg pairs: Pair<String, Any>) = editImport { json ->
        val s = json["settings"].asJsonObject
        pairs.forEach { (k, v) -> s.add(k, Gson().toJsonTree(v)) }
    }

    fun link(name: String, port: Int = server.port()) = "vless://0b1e7c52-3f5a-4c3e-9a51-6b2f1d2c4e10@127.0.0.1:$port?type=tcp#$name"

    fun MainActivity.label(id: Int) = findViewById<TextView>(id).text.toString()

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Id 1001 is the notification these tests read as the disconnect notice.
     */
    fun disconnectedNotice(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)

    fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    fun tapConnect(main: MainActivity) = main.findViewById<View>(R.id.btn_connect).performClick()

    /**
     * Returns once the service has been started and the view model reports that it is running; svc
     * keeps the controller for checks on how it stopped.
     */
    fun connect(main: MainActivity): ServiceController<V2RayVpnService> {
        tapConnect(main)
        var svc: ServiceController<V2RayVpnService>? = null
        // also stores each poll's result, so the loop ends at the first controller that is not
        // null.
        waitFor { startRequestedService().also { svc = it } != null }
        waitFor { main.mainViewModel.isRunning.value == true }
        return svc!!
    }
}

@RunWith(RobolectricTestRunner::class)
class ConnectTest : VpnTest() {
    @Test
    fun tapPingsPicksAndConnects() {
        val main = launchMain()
        connect(main)
        // SELECTED_SERVER in main storage holds the guid of the server that was picked.
        val guid = MmkvManager.mainStorageInit().decodeString("SELECTED_SERVER")!!
        assertEquals("Live Server", MmkvManager.decodeServerConfig(guid)!!.remarks)
        // The core must receive exactly the config generated for the selected guid.
        assertEquals(V2rayConfigUtil.getV2rayConfig(app, guid).content, V2RayServiceManager.v2rayPoint.configureFileContent)
        assertEquals("Connected", main.label(R.id.lbl_connect))
        assertEquals("Live Server", main.label(R.id.lbl_name))
        waitFor { ShadowToast.getTextOfLatestToast() == "Connected. Enjoy a free and open internet!" }
    }

    @Test
    fun realPingStoresDelayOrFailureAfterClearingOldResults() {
        // Replaces the stored list with a live link and a dead one on port 9.
        AngConfigManager.importBatchConfig(link("Live") + "\n" + link("Dead", 9), "", false)
        val vm = MainViewModel(app).apply { reloadServerList() }
        val (live, dead) = vm.serversCache.map { it.guid }
        // Stores a result for a guid that is not in the list; it must be gone right after
        // testAllRealPing returns, before any ping finishes.
        MmkvManager.encodeServerTestDelayMillis("stale", 42)
        vm.testAllRealPing()
        assertNull(MmkvManager.decodeServerAffiliationInfo("stale"))
        // Both pings must finish before checking: the live one needs a delay of at least 1 ms, and
        // the dead one stores -1.
        waitFor { listOf(live, dead).all { MmkvManager.decodeServerAffiliationInfo(it)?.testDelayString?.isNotEmpty() == true } }
        assertTrue(MmkvManager.decodeServerAffiliationInfo(live)!!.testDelayMillis >= 1)
        assertEquals(-1L, MmkvManager.decodeServerAffiliationInfo(dead)!!.testDelayMillis)
    }

    @Test
    fun pickFallsBackByServerTypePriority() {
        // Asks for the plus type, yet the pick still lands on Live Server.
        settings("defaultServerType" to "plus")
        val main = launchMain()
        connect(main)
        assertEquals("Live Server", main.label(R.id.lbl_name))
    }

    @Test
    fun tunnelPickTakesTunnelTimer() {
        editImport { it.addProperty("config", link("Live Server") + "\n" + link("T-Tunnel")) }
        // When the tunnel server is picked, tunnelTimer is copied into the stored "timer", so 1234
        // is expected there.
        settings("defaultServerType" to "tunnel", "tunnelTimer" to 1234)
        val main = launchMain()
        connect(main)
        assertEquals("T-Tunnel", main.label(R.id.lbl_name))
        assertEquals(1234, FileManager.getInt("timer"))
    }

    @Test
    fun nothingWithinMaxPingConnectsNothingAndReportsNothingWhenChecksOff() {
        // A maxPing of 0 lets no server qualify, and turning off isCheckConfigs means failed
        // servers are not reported.
        settings("maxPing" to 0, "isCheckConfigs" to false)
        val main = launchMain()
        tapConnect(main)
        waitFor { !main.isConnecting }
        // After connecting ends, about 30 more rounds run, roughly 3 seconds of looper time, so a
        // late service start or report would still be seen.
        var steps = 0
        waitFor { ++steps > 30 }
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(emptyList<String>(), server.reports())
    }

    @Test
    fun noAnswerShowsErrorAndReloadRestartsApp() {
        editImport { it.addProperty("config", link("P-Dead Server", 9)) }
        val main = launchMain()
        tapConnect(main)
        waitFor { latestDialogText().contains("Failed to connect") }
        assertEquals("Try again", main.label(R.id.lbl_connect))
        // The bad button on the failure dialog finishes main and starts SplashActivity with
        // restart=true.
        clickDialogButton(R.id.btnBad)
        val restart = nextStarted(main)!!
        assertEquals(SplashActivity::class.java.name, restart.component?.className)
        assertTrue(restart.getBooleanExtra("restart", false))
        assertTrue(main.isFinishing)
    }

    @Test
    fun tapWhileConnectingCancels() {
        // The Slow server hangs, so the second tap arrives while pinging is still in progress.
        editImport { it.addProperty("config", link("Live Server") + "\n" + link("Slow", slowPort())) }
        val main = launchMain()
        val before = shadowOf(app).broadcastIntents.size
        tapConnect(main)
        assertTrue(main.isConnecting)
        tapConnect(main)
        assertFalse(main.isConnecting)
        assertEquals("Tap to connect", main.label(R.id.lbl_connect))
        idle(100)
        // Only broadcasts sent after the first tap are counted, each one paired with its "key"
        // extra; the cancel is expected to send both pairs.
        val sent = shadowOf(app).broadcastIntents.drop(before).map { it.action to it.getIntExtra("key", 0) }
        assertTrue(sent.containsAll(listOf(MessageUtil.ACTION_TEST to 72, MessageUtil.ACTION_SERVICE to 4)))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun pingsOutlastingConnectTimeoutShowError() {
        editImport { it.addProperty("config", link("Slow", slowPort())) }
        // A 1 ms timeout runs out before the hanging ping ends, so no ping result is stored for
        // the only server.
        settings("connectTimeout" to 1)
        val main = launchMain()
        tapConnect(main)
        waitFor { latestDialogText().contains("Failed to connect") }
        assertFalse(main.isConnecting)
        assertNull(MmkvManager.decodeServerAffiliationInfo(main.mainViewModel.serversCache[0].guid))
    }

    @Test
    fun tapWhenConnectedAsksThenDisconnects() {
        val main = launchMain()
        val svc = connect(main)
        tapConnect(main)
        // Tapping while connected asks first; the good button confirms and the service then stops
        // itself.
        assertTrue(latestDialogText().contains("Disconnect from the VPN?"))
        clickDialogButton(R.id.btnGood)
        waitFor { main.mainViewModel.isRunning.value == false && !V2RayServiceManager.v2rayPoint.isRunning }
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        assertEquals("Tap to connect", main.label(R.id.lbl_connect))
    }

    @Test
    fun timerCountsDownOnHomeAndEndsVpn() {
        settings("timer" to 2)
        val main = launchMain()
        connect(main)
        val shown = mutableSetOf<String>()
        // The label is sampled every round, so with a 2-second timer at least one of 00:00:02 or
        // 00:00:01 should be seen before the VPN ends.
        waitFor { shown += main.label(R.id.lbl_time); main.mainViewModel.isRunning.value == false && !V2RayServiceManager.v2rayPoint.isRunning }
        assertTrue(shown.toString(), shown.intersect(setOf("00:00:02", "00:00:01")).isNotEmpty())
        assertEquals("Time is up", disconnectedNotice()!!.text(Notification.EXTRA_TITLE))
    }

    @Test
    fun deadConfigDuringHealthTestStopsVpn() {
        // The health test is on, a dead config is not optional, one check is made with a 100 ms
        // wait and a 1000 ms timeout. Stopping ApiServer then makes the check fail.
        settings("isTestConfigActive" to true, "isConfigDeadOptional" to false, "testConfigNumber" to 1,
            "testConfigWaitForNext" to 100, "testConfigTimeout" to 1000)
        val main = launchMain()
        connect(main)
        waitFor { V2RayServiceManager.isTestConfigActiveLiveData.value == true }
        server.stop()
        waitFor { main.mainViewModel.isRunning.value == false }
        val notice = disconnectedNotice()!!
        assertEquals("Server not responding", notice.text(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_config_dead), notice.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun failedPingsAreReported() {
        val main = launchMain()
        connect(main)
        waitFor { server.reports().isNotEmpty() }
        // The report pairs the dead server's remarks with its address.
        assertEquals(listOf("P-Dead Server - 127.0.0.1"), server.reports())
    }
}
