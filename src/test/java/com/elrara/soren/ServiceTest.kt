/*
 * Talks to V2RayVpnService through MessageUtil.sendMsg2Service with numeric keys. It checks the
 * effect on V2RayServiceManager's static state, on MainViewModel's live data and on notifications.
 * startVpn imports one link to ApiServer's port, selects it, calls startV2Ray and then starts the
 * requested service as the host would. Each send idles 100 ms of looper time so the message and
 * any reply are delivered before the asserts.
 */
package com.elrara.soren

import android.app.Notification
import com.elrara.soren.service.V2RayServiceManager
import com.elrara.soren.service.V2RayVpnService
import com.elrara.soren.util.AngConfigManager
import com.elrara.soren.util.MessageUtil
import com.elrara.soren.util.MmkvManager
import com.elrara.soren.utils.FileManager
import com.elrara.soren.viewmodel.MainViewModel
import java.io.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ServiceTest : VpnTest() {
    /**
     * Created on first use in startVpn, after the base class's setup has run.
     */
    private val vm by lazy { MainViewModel(app) }
    private val core get() = V2RayServiceManager.v2rayPoint

    /** Listens as the UI does, selects one server at the stand-in's port and starts the service the app asks for. */
    private fun startVpn(): ServiceController<V2RayVpnService> {
        // Listening starts before the service does, so its running-state message is not missed.
        vm.startListenBroadcast()
        AngConfigManager.importBatchConfig(link("Live"), "", false)
        MmkvManager.mainStorageInit().encode("SELECTED_SERVER", MmkvManager.decodeServerList()[0])
        V2RayServiceManager.startV2Ray(app, "main")
        return startRequestedService()!!.also { idle(100) }
    }

    private fun send(key: Int, content: Serializable = "") {
        MessageUtil.sendMsg2Service(app, key, content)
        idle(100)
    }

    private fun assertEndsIn(seconds: Int) =
        assertEquals(seconds * 1000.0, (V2RayServiceManager.endTimeMillis - System.currentTimeMillis()).toDouble(), 3000.0)

    @Test
    fun stateMessages() {
        startVpn()
        // A view model that starts listening only now is still expected to learn that the VPN
        // runs.
        val fresh = MainViewModel(app).apply { startListenBroadcast() }
        idle(100)
        assertTrue(fresh.isRunning.value!!)
        send(849, true)
        send(889, "splash")
        send(85, "g-1")
        assertEquals(true, V2RayServiceManager.isTestConfigActiveLiveData.value)
        assertEquals("splash", V2RayServiceManager.currentActivity.value)
        assertEquals("g-1", V2RayServiceManager.guid)
        send(6)
        // The reply carries key 61 and text such as "Connected in 12 ms".
        waitFor { shadowOf(app).broadcastIntents.any { it.getIntExtra("key", 0) == 61 } }
        val test = shadowOf(app).broadcastIntents.first { it.getIntExtra("key", 0) == 61 }
        assertTrue(test.getStringExtra("content")!!.matches(Regex("Connected in \\d+ ms")))
        // With the core stopped, key 1 turns isRunning off, and key 5 then has the core running
        // again.
        core.stopLoop()
        send(1)
        assertFalse(vm.isRunning.value!!)
        send(5)
        assertTrue(core.isRunning && vm.isRunning.value!!)
    }

    @Test
    fun timerMessages() {
        FileManager.set("timer", 50)
        startVpn()
        // A stored timer alone starts no timer job; key 84 is what sets the 50 seconds.
        assertNull(V2RayServiceManager.timerJob)
        send(84)
        assertEquals(50, V2RayServiceManager.timerLiveData.value)
        assertEndsIn(50)
        // With isUnlimited set, key 84 sets the end to 360000 seconds ahead.
        FileManager.set("isUnlimited", true)
        send(84)
        assertEndsIn(360000)
        send(841)
        assertEquals(300, V2RayServiceManager.timerLiveData.value)
        FileManager.set("initialTimer", 70)
        send(840)
        assertEndsIn(70)
        // With the core stopped, key 840 still updates the shown value to 80, but the end time
        // stays at 70 seconds.
        core.stopLoop()
        FileManager.set("initialTimer", 80)
        send(840)
        assertEquals(80, V2RayServiceManager.timerLiveData.value)
        assertEndsIn(70)
    }

    @Test
    fun hiddenTimerShowsElapsedAndEndStopsVpn() {
        FileManager.set("initialTimer", 2)
        FileManager.set("isHideTimer", true)
        val svc = startVpn()
        val shown = mutableSetOf<Int>()
        // The hidden timer shows elapsed seconds from 0 and never reaches 2. At the end the VPN
        // stops, while timerLiveData keeps the initial 2.
        waitFor { vm.timerResultAction.value?.let { shown += it }; vm.isRunning.value == false }
        assertTrue(shown.toString(), shown.first() == 0 && shown.all { it < 2 })
        assertEquals("Time is up", disconnectedNotice()!!.text(Notification.EXTRA_TITLE))
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        assertEquals(2, V2RayServiceManager.timerLiveData.value)
    }

    @Test
    fun deadConfigWhenOptionalOnlyNotifies() {
        FileManager.set("initialTimer", 60)
        FileManager.set("testConfigNumber", 2)
        FileManager.set("testConfigDuration", 100)
        FileManager.set("testConfigWaitForNext", 100)
        FileManager.set("testConfigTimeout", 1000)
        val svc = startVpn()
        // Turns the health test on after start. With the server gone only the optional notice
        // appears, and the VPN keeps running.
        send(849, true)
        server.stop()
        waitFor { disconnectedNotice() != null }
        assertEquals(app.getString(R.string.notification_config_dead_optional), disconnectedNotice()!!.text(Notification.EXTRA_TEXT))
        assertTrue(core.isRunning && vm.isRunning.value!!)
        assertFalse(shadowOf(svc.get()).isStoppedBySelf)
    }

    @Test
    fun notificationStopActionStopsVpn() {
        val svc = startVpn()
        // Waits past one second of looper time before reading the foreground notification. Its
        // text ends with the server's remarks, and its first action stops the VPN.
        idle(1100)
        val notice = shadowOf(svc.get()).lastForegroundNotification!!
        assertTrue(notice.text(Notification.EXTRA_TEXT).endsWith("Live"))
        notice.actions[0].actionIntent.send()
        waitFor { !core.isRunning && vm.isRunning.value == false }
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }
}
