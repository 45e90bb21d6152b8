/*
 * Runs a libv2ray V2RayPoint for a VPN service that it reaches through a soft reference to
 * ServiceControl, and keeps the foreground notification, a countdown timer and periodic connection
 * tests in step with it. startV2Ray asks the system to start V2RayVpnService. startV2rayPoint
 * needs a service behind serviceControl; it rebuilds the config from the selected server,
 * registers a broadcast receiver, runs the core loop and starts the timer. The receiver turns
 * broadcasts keyed by an integer extra into start, stop, timer and test commands, and the core
 * calls back through V2RayCallback. All state lives in this singleton and is shared by coroutines
 * on several dispatchers, and nothing service-side happens while getService returns null.
 */
package com.elrara.soren.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import com.elrara.soren.AngApplication
import com.elrara.soren.R
import com.elrara.soren.dto.ServerConfig
import com.elrara.soren.extension.toast
import com.elrara.soren.ui.SplashActivity
import com.elrara.soren.util.MessageUtil
import com.elrara.soren.util.MmkvManager
import com.elrara.soren.util.Utils
import com.elrara.soren.util.V2rayConfigUtil
import com.elrara.soren.utils.FileManager
import com.tencent.mmkv.MMKV

import go.Seq

import java.lang.ref.SoftReference
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import libv2ray.Libv2ray
import libv2ray.V2RayPoint
import libv2ray.V2RayVPNServiceSupportsSet

import rx.Subscription

object V2RayServiceManager {
    /**
     * Set by startV2rayPoint just before the core loop starts. Its remarks are appended to the
     * notification text: an unset config shows "null" in showNotification but an empty string in
     * updateUi.
     */
    var currentConfig: ServerConfig? = null
    /**
     * Soft reference, so every reader goes through get() and treats a cleared or unset reference
     * as no service. Each assignment also hands the service's application context to the Go
     * runtime via Seq and initialises the core environment with the asset path and device key.
     */
    var serviceControl: SoftReference<ServiceControl>? = null
        set(value) {
            field = value
            Seq.setContext(value?.get()?.getService()?.applicationContext)
            Libv2ray.initV2Env(Utils.userAssetPath(value?.get()?.getService()), Utils.getDeviceIdForXUDPBaseKey())
        }

                /**
                 * Foreground and running-state updates share NOTIFICATION_ID, so
                 * updateNotification replaces the foreground notification in place. The disconnect
                 * notice uses its own id, so stopForeground(true) in cancelNotification does not
                 * remove it.
                 */
                private const val NOTIFICATION_ID = 1
                private const val NOTIFICATION_ID_DISCONNECTED = 1001 // Different ID
                private const val NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1
                private const val NOTIFICATION_PENDING_INTENT_CONTENT = 0
    /**
     * One receiver instance: the same object is registered in startV2rayPoint and unregistered in
     * stopV2rayPoint.
     */
    private val mMsgReceive = ReceiveMessageHandler()
    private var mSubscription: Subscription? = null
    private var mNotificationManager: NotificationManager? = null
    /**
     * Cached notification builder. Null means the next updateNotification must rebuild it, and
     * cancelNotification resets it to null.
     */
    private var mBuilder: NotificationCompat.Builder? = null
    /**
     * Both stores open lazily in multi-process mode. MAIN holds the selected server guid and
     * SETTING holds the preferences read below.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
        /**
         * Holds the total timer length in seconds, not the remaining time. setEndTime posts the
         * full length, updateUi reads it to derive elapsed time, and the expiry paths restore it.
         */
        internal val timerLiveData = MutableLiveData<Int>()
        /**
         * Last value shown by updateUi, which is elapsed or remaining time depending on
         * isHideTimer. showDisconnectedNotification compares it with the free timer length.
         */
        private val counterLiveData = MutableLiveData(0)
        /**
         * Wall-clock deadline in epoch milliseconds that the timer loop counts down to. stopTimer
         * sets it back to zero.
         */
        internal var endTimeMillis: Long = 0L

        /**
         * Prevents overlapping connection tests. It is set before a test coroutine launches and
         * cleared when that coroutine ends.
         */
        internal var isTestingConfig = false
        private var lastConfigTestTime = 0L
        /**
         * Switched by broadcast key 849. While it is false, maybeTestConnection never starts a
         * test.
         */
        val isTestConfigActiveLiveData = MutableLiveData(false)

        /**
         * Only one countdown runs at a time, because startTimer cancels the previous job before
         * launching a new one.
         */
        internal var timerJob: Job? = null

    var minPingNumber: Pair<Int, Int>? = null

    private var lastQueryTime = 0L

    /**
     * This method and setRemainingTime do the same thing: post the length and move the deadline to
     * now plus the given seconds. For example, 300 at time T gives a deadline of T + 300000 ms.
     * postValue makes both callable from the receiver or any other thread.
     */
    fun setEndTime(seconds: Int) {
        timerLiveData.postValue(seconds) // Post the desired start time
        endTimeMillis = System.currentTimeMillis() + seconds * 1000L
    }

    fun setRemainingTime(seconds: Int) {
        timerLiveData.postValue(seconds) // Post the desired start time
        endTimeMillis = System.currentTimeMillis() + seconds * 1000L
    }

    /**
     * Created once when the object initialises, with V2RayCallback as the way the core calls back
     * into the service. The flag is true from API 25 (N_MR1) onwards.
     */
    val v2rayPoint: V2RayPoint = Libv2ray.newV2RayPoint(V2RayCallback(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)

    /**
     * Name of the activity in front, posted by broadcast key 889. The value "splash" suppresses
     * notifications and selects the splash test count.
     */
    val currentActivity = MutableLiveData<String>("")

    /**
     * Set by broadcast key 85. startV2Ray and startV2rayPoint read the selected server from MMKV
     * instead, through local variables that shadow this field.
     */
    var guid: String = ""


    /**
     * Returns without a signal if the core already runs, no server is selected or the config
     * cannot be built. Otherwise it passes the activity name as an extra to V2RayVpnService.
     */
    fun startV2Ray(context: Context, activity: String) {
        if (v2rayPoint.isRunning) {
            return
        }

        val guid = mainStorage?.decodeString("SELECTED_SERVER") ?: return

        val result = V2rayConfigUtil.getV2rayConfig(context, guid)
        if (!result.status) return

        if (settingsStorage?.decodeBool("pref_proxy_sharing_enabled", false) == true) {
            context.toast(R.string.toast_warning_pref_proxysharing_short)
        }

        val intent = Intent(context.applicationContext, V2RayVpnService::class.java)
        intent.putExtra("activity", activity)

        // From API 26, startForegroundService obliges the service to call startForeground soon,
        // which showNotification does. Both are skipped when the activity is splash.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && activity != "splash"){
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Reads the selected guid, decodes its ServerConfig and rebuilds the config before touching
     * the core. Any missing piece makes it return quietly.
     */
    fun startV2rayPoint() {
        val service = getService() ?: return
        val guid = mainStorage?.decodeString("SELECTED_SERVER") ?: return
        MmkvManager.init(service)
        val config = MmkvManager.decodeServerConfig(guid) ?: return

        if (v2rayPoint.isRunning) {
            return
        }

        val result = V2rayConfigUtil.getV2rayConfig(service, guid)
        if (!result.status) return

        // Registers for service commands plus screen on, screen off and user-present events, not
        // exported. A registration error is swallowed and the start continues.
        try {
            val mFilter = IntentFilter(MessageUtil.ACTION_SERVICE)
            mFilter.addAction(Intent.ACTION_SCREEN_ON)
            mFilter.addAction(Intent.ACTION_SCREEN_OFF)
            mFilter.addAction(Intent.ACTION_USER_PRESENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(mMsgReceive, mFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                ContextCompat.registerReceiver(service, mMsgReceive, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        } catch (e: Exception) {
        }

        // The config content and domain must be set before runLoop, which starts the core with
        // them.
        v2rayPoint.configureFileContent = result.content
        v2rayPoint.domainName = config.getV2rayPointDomainAndPort()
        currentConfig = config

        // runLoop failures are swallowed, and success is judged afterwards by isRunning alone.
        try {
            val ipv6 = settingsStorage?.decodeBool("pref_prefer_ipv6") ?: false
            v2rayPoint.runLoop(ipv6)
        } catch (e: Exception) {
        }

        // On success the UI gets code 31, the countdown starts, and the foreground notification
        // follows one second later unless the splash activity is in front. On failure the UI gets
        // code 32 and any notification and timer are torn down.
        if (v2rayPoint.isRunning) {
            MessageUtil.sendMsg2UI(service, 31, "")
            Handler(Looper.getMainLooper()).postDelayed({
                val curActivity = currentActivity.value.toString()
                if(curActivity != "splash") showNotification()
            }, 1000)

            startTimer(service)

        } else {
            MessageUtil.sendMsg2UI(service, 32, "")
            cancelNotification()
            // Stop timer if VPN fails to start
            stopTimer()

        }
    }

    /**
     * stopLoop runs on an IO coroutine, so this method returns before the core has stopped, and
     * isRunning may still be true right after. The UI message, notification removal and receiver
     * unregistration happen at once. Unregistering a receiver that was never registered throws,
     * and the catch absorbs that.
     */
    fun stopV2rayPoint() {
        val service = getService() ?: return

        if (v2rayPoint.isRunning) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    v2rayPoint.stopLoop()
                } catch (e: Exception) {
                }

            }
        }
        MessageUtil.sendMsg2UI(service, 41, "")
        cancelNotification()
        try {
            service.unregisterReceiver(mMsgReceive)
        } catch (e: Exception) {
        }
    }

    /**
     * Delay test for broadcast key 6. It tries the default test URL, then the alternate URL from
     * getDelayTestUrl(true) if the first gives -1, and sends code 61 with readable text. -1 means
     * failure, which is also the result when the core is not running.
     */
    private fun measureV2rayDelay() {
        CoroutineScope(Dispatchers.IO).launch {
            val service = getService() ?: return@launch
            var time = -1L

            if (v2rayPoint.isRunning) {
                try {
                    time = v2rayPoint.measureDelay(Utils.getDelayTestUrl())
                } catch (e: Exception) {
                }

                if (time == -1L) {
                    try {
                        time = v2rayPoint.measureDelay(Utils.getDelayTestUrl(true))
                    } catch (e: Exception) {
                    }
                }
            }

            val result = if (time == -1L) {
                service.getString(R.string.connection_test_error)
            } else {
                service.getString(R.string.connection_test_available, time)
            }

            MessageUtil.sendMsg2UI(service, 61, result)
        }
    }



    /**
     * Builds the ongoing connected notification, with a tap action that opens SplashActivity on a
     * fresh task and a stop action, then moves the service to the foreground with it. The builder
     * is cached so updateNotification can change only the text.
     */
    private fun showNotification() {
        val service = getService() ?: return

        val startMainIntent = Intent(service, SplashActivity::class.java)
        startMainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val mainPendingIntent = PendingIntent.getActivity(
            service,
            NOTIFICATION_PENDING_INTENT_CONTENT,
            startMainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The stop action is a package-restricted broadcast with key 4, which
        // ReceiveMessageHandler turns into sc.stopService().
        val stopV2RayIntent = Intent(MessageUtil.ACTION_SERVICE).apply {
            setPackage("com.elrara.soren")
            putExtra("key", 4)
        }
        val stopV2RayPendingIntent = PendingIntent.getBroadcast(
            service,
            NOTIFICATION_PENDING_INTENT_STOP_V2RAY,
            stopV2RayIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Notification channels exist only from API 26, and older builders ignore the id.
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            } else {
                // If earlier version channel ID is not used
                ""
            }

        mBuilder =
            NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(service.getString(R.string.notification_connected_title))
                .setContentText("${service.getString(R.string.notification_connected_content)} ${currentConfig?.remarks}")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(mainPendingIntent)
                .addAction(
                    R.drawable.icon,
                    service.getString(R.string.notification_action_stop_v2ray),
                    stopV2RayPendingIntent
                )

        service.startForeground(NOTIFICATION_ID, mBuilder?.build())
    }

    /**
     * Registers the SOREN_VPN channel and returns its id. The importance passed to the constructor
     * is replaced by IMPORTANCE_NONE before registration.
     */
    private fun createNotificationChannel(): String{
        val channelId = "SOREN_VPN"
        val channelName = "Soren Background Service"
        val chan = NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH)
        chan.lightColor = Color.DKGRAY
        chan.importance = NotificationManager.IMPORTANCE_NONE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getNotificationManager()
        manager?.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Stops the countdown first, even when no service is reachable. Then it drops the foreground
     * state and its notification and clears the builder, so the next update starts fresh.
     */
    fun cancelNotification() {
        stopTimer()

        val service = getService() ?: return

        try {
            service.stopForeground(true)
        } catch (e: Exception) {
            Log.e("V2RayServiceManager", "Error stopping foreground service", e)
        }

        mBuilder = null
        mSubscription?.unsubscribe()
        mSubscription = null
    }

    /**
     * Rewrites the running notification text under NOTIFICATION_ID. If no builder is cached, for
     * example after cancelNotification, it builds a minimal one without a stop action.
     * BigTextStyle lets long text expand, and setOnlyAlertOnce keeps the once-a-second calls from
     * updateUi silent.
     */
    internal fun updateNotification(contentText: String) {
        val service = getService() ?: return
        val notificationManager = getNotificationManager() ?: return


        if (mBuilder == null) {
            val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            } else ""

            val startMainIntent = Intent(service, SplashActivity::class.java)
            startMainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val mainPendingIntent = PendingIntent.getActivity(
                service,
                NOTIFICATION_PENDING_INTENT_CONTENT,
                startMainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            mBuilder =
                NotificationCompat.Builder(service, channelId)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(service.getString(R.string.notification_connected_title))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(mainPendingIntent)
        }

        mBuilder?.setContentText(contentText)
        mBuilder?.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
        val notification = mBuilder?.build()
        if (notification != null) {
            notificationManager.notify(NOTIFICATION_ID, notification)
        } else {
            Log.e("V2RayServiceManager", "Failed to build notification")
        }
    }

    /**
     * Looked up once and cached. It stays null while no service is reachable, so callers must
     * handle null.
     */
    private fun getNotificationManager(): NotificationManager? {
        if (mNotificationManager == null) {
            val service = getService() ?: return null
            mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return mNotificationManager
    }

    /**
     * Counts down initialTimer seconds read from FileManager. Zero or a negative value means no
     * limit: the method returns after cancelling any previous job. With 2500 ms left it shows 3
     * (rounded up), sleeps 500 + 50 ms, then wakes with about 1950 ms left and shows 2. At or past
     * the deadline it stops the VPN and exits.
     */
    private fun startTimer(service: Service) {
        timerJob?.cancel()
        val masterTotalSeconds = FileManager.getInt("initialTimer")
        val isTimeLimited = masterTotalSeconds > 0
        if (!isTimeLimited) return
        setEndTime(masterTotalSeconds)
        timerJob = CoroutineScope(Dispatchers.Default).launch {
            var lastShownSeconds = -1
            while (isActive) {
                val now = System.currentTimeMillis()
                val msLeft = endTimeMillis - now
                if (msLeft <= 0) {
                    // The main dispatcher is needed because stopVpnByTime assigns LiveData.value,
                    // which must happen on the main thread.
                    withContext(Dispatchers.Main) {
                        stopVpnByTime(service, timerLiveData.value ?: masterTotalSeconds)
                    }
                    break
                }

                val secondsLeft = ((msLeft + 999) / 1000).toInt()
                // The UI update, notification refresh and test check run only when the displayed
                // second changes, not on every wake-up.
                if (secondsLeft != lastShownSeconds) {
                    lastShownSeconds = secondsLeft
                    updateUi(service, secondsLeft)
                    maybeTestConnection(service)

                    Log.d("myapp", "Remaining: $secondsLeft")
                }
                // The extra 50 ms puts the wake-up just past the second boundary. With an exact
                // multiple such as 3000 ms, the remainder is 0 and the loop waits only 50 ms.
                val msToNextTick = msLeft % 1000
                val delayMs = msToNextTick + 50
                if (delayMs > 0) delay(delayMs)
            }
        }
    }

    /**
     * Posts the time-end notice, restores timerLiveData to the given total and stops the service.
     * It goes through ServiceControl when bound and through Utils otherwise, and must run on the
     * main thread.
     */
    internal fun stopVpnByTime(service: Service, totalSec: Int) {
        showDisconnectedNotification(service, "time-end")
        timerLiveData.value = totalSec

        // Route through ServiceControl; if it's not bound, stop directly via Utils.
        val sc = serviceControl?.get()
        if (sc != null) sc.stopService() else Utils.stopVService(service)
    }

    /**
     * With a 600 s total and 450 s remaining, a hidden timer shows 150 elapsed and a visible one
     * shows 450. The value goes to counterLiveData and to the UI as code 8, and the notification
     * refresh is skipped on splash.
     */
    internal suspend fun updateUi(service: Service, remaining: Int) {
        val hideTimer = FileManager.getBoolean("isHideTimer", true)
        val totalSeconds = timerLiveData.value ?: FileManager.getInt("initialTimer")
        // With the timer hidden, the elapsed time is shown instead of the remaining time
        val displaySeconds = if (hideTimer) max(0, totalSeconds - remaining) else remaining
        counterLiveData.postValue(displaySeconds)
        MessageUtil.sendMsg2UI(service, 8, displaySeconds)
        if (currentActivity.value.toString() != "splash") {
            withContext(Dispatchers.Main) {
                updateNotification("${service.getString(R.string.notification_connected_content)} ${currentConfig?.remarks ?: ""}")
            }
        }
    }

    /**
     * Starts at most one test run at a time. The flag is set before launching, so later ticks skip
     * until the run ends and the finally clears it, even after an exception or cancellation.
     */
    internal fun maybeTestConnection(service: Service) {
        if (isTestConfigActiveLiveData.value == true && v2rayPoint.isRunning && !isTestingConfig) {
            isTestingConfig = true
            lastConfigTestTime = System.currentTimeMillis()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    testConfigConnection(service)
                } finally {
                    isTestingConfig = false
                }
            }
        }
    }

    /**
     * Takes testConfigNumber probes, with a separate count for splash. Each probe is bounded by
     * testConfigTimeout ms, and probes are spaced by testConfigDuration ms with no wait after the
     * last. With 3 probes and 2000 ms spacing it sleeps twice, 4000 ms plus probe time. It returns
     * early if the core stops.
     */
    internal suspend fun testConfigConnection(service: Service) {
        val curActivity = currentActivity.value.toString()

        val testConfigNumberKey = if(curActivity != "splash") "testConfigNumber" else "testConfigNumberSplash"

        val testConfigNumber =  FileManager.getInt(testConfigNumberKey)

        val testConfigDuration = FileManager.getInt("testConfigDuration").toLong()

        val testConfigWaitForNext = FileManager.getInt("testConfigWaitForNext").toLong()


        var positiveCount = 0
        var negativeCount = 0

        for (i in 0 until testConfigNumber) {

            if (!v2rayPoint.isRunning) {
                isTestingConfig = false
                return
            }

            val testConfigTimeout = FileManager.getInt("testConfigTimeout")

            val delay = measureV2rayDelayWithTimeout(testConfigTimeout.toLong())

            // The timed probe gives -1 on any failure, so 0 or -1 counts as negative and any delay
            // of at least 1 ms counts as positive.
            if (delay >= 1) {
                positiveCount++
            } else {
                negativeCount++
            }

            if (i < testConfigNumber - 1) {

                delay(testConfigDuration)
            }
        }


        // Dead config: logged to analytics and shown as a notice outside splash. When
        // isConfigDeadOptional is false, it also cancels the timer, restores the total and stops
        // the service, on the main thread because of the LiveData assignment. A test count of zero
        // skips the loop and also lands here.
        if (positiveCount == 0) {
            val optional = FileManager.getBoolean("isConfigDeadOptional", true)
            AngApplication.analytics.logEvent("test_config_dead", null)
            withContext(Dispatchers.Main) {
                if(currentActivity.value.toString() != "splash") {
                if (optional) {
                    showDisconnectedNotification(service, "config-dead-optional")
                } else {
                    showDisconnectedNotification(service, "config-dead")
                }
                }

                if (!optional) {
                    // return@withContext leaves only this block. Without a service control nothing
                    // is stopped, but the wait below still runs.
                    val sc = serviceControl?.get() ?: return@withContext
                    timerJob?.cancel()
                    timerLiveData.value = FileManager.getInt("initialTimer")
                    sc.stopService()
                }
            }
        }

        // Keeping the flag set through this wait spaces test runs at least testConfigWaitForNext
        // ms apart, because maybeTestConnection skips while the flag is set.
        delay(testConfigWaitForNext)
        isTestingConfig = false
    }

    /**
     * Runs the two-URL probe on the single-thread executor, then blocks this IO thread up to the
     * timeout. On timeout it cancels the task with interruption and returns -1. Any other failure,
     * a missing service or a stopped core also returns -1.
     */
    private suspend fun measureV2rayDelayWithTimeout(testConfigTimeout: Long): Long {
        val service = getService() ?: return -1L
        val sc = serviceControl?.get()
        if (sc == null) return -1L

        if (!v2rayPoint.isRunning) return -1L

        val task = v2rayExecutor.submit<Long> {
            return@submit try {
                val result = v2rayPoint.measureDelay(Utils.getDelayTestUrl())
                if (result == -1L) {
                    v2rayPoint.measureDelay(Utils.getDelayTestUrl(true))
                } else {
                    result
                }
            } catch (e: Exception) {
                -1L
            }
        }

        return try {
            task.get(testConfigTimeout, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            task.cancel(true)
            -1L
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Single worker thread shared by every timed probe, so probes run one after another.
     */
    private val v2rayExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Dispatches on the integer extra "key", and does nothing unless a service control is bound.
     * Screen broadcasts carry no key, so getIntExtra yields 0 and no command branch matches.
     */
    private class ReceiveMessageHandler : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            Log.e("Service", intent?.extras?.getInt("key").toString())
            
            // Return if no service control is bound
            val sc = serviceControl?.get() ?: return
            
            when (intent?.getIntExtra("key", 0)) {
                // Key 1 answers a status query with code 11 if the core runs and 12 if not.
                1 -> {
                    if (v2rayPoint.isRunning) {
                        MessageUtil.sendMsg2UI(sc.getService(), 11, "")
                    } else {
                        MessageUtil.sendMsg2UI(sc.getService(), 12, "")
                    }
                }

                2 -> {
                    // nothing to do
                }

                4 -> {
                    sc.stopService()
                }

                5 -> {
                    startV2rayPoint()
                }

                // Set the timer to the free or unlimited duration
                84 -> {
                    // Key 84 moves the deadline: a fixed long span when unlimited, otherwise the
                    // free timer length. It changes only endTimeMillis and the posted total, and a
                    // running loop picks up the new deadline on its next wake.
                    val isUnlimited = FileManager.getBoolean("isUnlimited")
                    if (isUnlimited) {
                        setEndTime(360000)
                    } else {
                        val freeTimer = FileManager.getInt("timer")
                        setEndTime(freeTimer)
                    }
                }

                // Timer was extended
                840 -> {
                    // Key 840 restarts the deadline from initialTimer only while connected. When
                    // stopped, it only posts the total for display.
                    val totalSec = FileManager.getInt("initialTimer")
                    if (v2rayPoint.isRunning) {
                        setEndTime(totalSec)
                    } else {
                        timerLiveData.postValue(totalSec)
                    }
                }

                6 -> {
                    measureV2rayDelay()
                }

                // Restore the timer to its default value
                841 -> {
                    timerLiveData.postValue(300)
                }


                // Enable or disable connection testing
                849 -> {
                    // A missing extra reads as false, which switches tests off.
                    val res = intent?.getBooleanExtra("content", false) == true
                    isTestConfigActiveLiveData.postValue(res)
                }

                // Activity currently shown in the UI
                889 -> {
                    val activity = intent?.getStringExtra("content")
                    currentActivity.postValue(activity)
                }

                85 -> {
                    // Calling toString on a missing extra stores the text "null".
                    guid  = (intent?.getStringExtra("content")).toString()
                    Log.e(" TAG guid", guid)

                }
            }

            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                }

                Intent.ACTION_SCREEN_ON -> {
                }
            }
        }
    }

    /**
     * Callbacks the core makes into the app. Each one that needs the service returns -1 when
     * serviceControl is unset, except protect, which returns true.
     */
    private class V2RayCallback : V2RayVPNServiceSupportsSet {
        override fun onEmitStatus(p0: Long, p1: String?): Long {
            return 0
        }

        /**
         * Core-requested shutdown: stops the service and returns 0, or -1 if no service is bound
         * or stopService throws.
         */
        override fun shutdown(): Long {
            return try {
                val sc = serviceControl?.get() ?: return -1
                sc.stopService()
                0
            } catch (e: Exception) {
                -1
            }
        }

        override fun prepare(): Long {
            return 0
        }

        /**
         * Passes the socket descriptor, narrowed to Int, to the VPN service. With no service bound
         * it reports true.
         */
        override fun protect(l: Long): Boolean {
            return serviceControl?.get()?.vpnProtect(l.toInt()) ?: true
        }

        /**
         * Starts the service and records the time in lastQueryTime. Returns 0 on success and -1
         * otherwise.
         */
        override fun setup(s: String): Long {
            return try {
                val sc = serviceControl?.get() ?: return -1
                sc.startService()
                lastQueryTime = System.currentTimeMillis()
                0
            } catch (e: Exception) {
                -1
            }
        }
    }

    /**
     * Null when serviceControl is unset or its soft referent has been collected. Most methods here
     * return early on null.
     */
    private fun getService(): Service? {
        if (serviceControl == null) {
            return null
        }
        return serviceControl?.get()?.getService()
    }

    /**
     * Posts a high-priority, auto-cancelling notice that reopens SplashActivity. For the
     * config-dead reasons, it adds restart=true when the counter is under three fifths of the free
     * timer: with a timer of 300 the target is 180, so a counter of 120 sets it. The return inside
     * apply leaves the whole function, so a null counter posts nothing. All errors are swallowed.
     */
    internal fun showDisconnectedNotification(service: Service, reason: String) {
        try {
            val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val intent = Intent(service, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                if( reason == "config-dead" || reason == "config-dead-optional"){
                    val sec = FileManager.getInt("timer")
                    val counterTime = counterLiveData.value ?: return
                    val targetTime = (sec * 3) / 5

                    if (counterTime < targetTime) {
                        putExtra("restart", true)
                    }

                }
            }

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
            // notice without restart drops the flag left by an earlier one.
            val pendingIntent = PendingIntent.getActivity(
                service, NOTIFICATION_ID_DISCONNECTED, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )


            // time-end and both config-dead reasons get dedicated titles. time-end and any unknown
            // reason use the generic disconnected text as content, and unknown reasons also use it
            // as the title.
            val res = when (reason) {
                "time-end" -> R.string.notification_disconnected_title
                "config-dead" -> R.string.notification_config_dead_title
                "config-dead-optional" -> R.string.notification_config_dead_title
                else -> R.string.notification_disconnected
            }

            val content = when (reason) {
                "config-dead" -> R.string.notification_config_dead
                "config-dead-optional" -> R.string.notification_config_dead_optional

                else -> R.string.notification_disconnected
            }

            val channelId = createDisconnectNotificationChannel(service)

            val notification = NotificationCompat.Builder(service, channelId)
                .setContentTitle(service.getString(res))
                .setContentText(service.getString(content))
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

            notificationManager.notify(NOTIFICATION_ID_DISCONNECTED, notification)
        } catch (e: Exception) {
        }
    }

    /**
     * Creates the red-light, high-importance disconnect channel on API 26 and later, and returns
     * its id on every API level. Repeated calls register the same id again.
     */
    private fun createDisconnectNotificationChannel(service: Service): String {
        val channelId = "disconnect_channel"
        val channelName = "Disconnection Notifications"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = "Shows when server gets disconnected"
                enableLights(true)
                lightColor = Color.RED
            }

            val notificationManager = service.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }

        return channelId
    }

    /**
     * The deadline is zeroed along with the cancel, so no stale end time is left behind.
     */
    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
        endTimeMillis = 0L
    }

    /**
     * Formats as HH:MM:SS with hours not wrapped: 3725 gives 01:02:05 and 90000 gives 25:00:00.
     * Locale.US keeps the digits ASCII.
     */
    fun secondsToTime(totalSeconds: Int): String {
        val sec = totalSeconds % 60
        val min = (totalSeconds / 60) % 60
        val hrs = (totalSeconds / 3600)
        return String.format(Locale.US, "%02d:%02d:%02d", hrs, min, sec)
    }
}
