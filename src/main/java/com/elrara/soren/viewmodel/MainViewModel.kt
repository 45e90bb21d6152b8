/*
 * Holds the in-memory server list and follows the service through broadcasts. MmkvManager is the
 * source of truth: changes go to storage, and reloadServerList rebuilds serversCache from it. A
 * receiver maps message codes to the isRunning and timerResultAction LiveData.
 * startListenBroadcast must be called to register it, and onCleared unregisters it. Ping tests run
 * one coroutine per server on the IO pool and store each result by guid.
 */
package com.elrara.soren.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.elrara.soren.dto.ServerConfig
import com.elrara.soren.dto.ServersCache
import com.elrara.soren.util.MessageUtil
import com.elrara.soren.util.MmkvManager
import com.elrara.soren.util.Utils
import com.elrara.soren.util.V2rayConfigUtil
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import libv2ray.Libv2ray

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Stamped on every custom server appended. It stays empty unless set.
     */
    var subscriptionId: String = ""
    /**
     * Not observable, so callers read it after reloadServerList.
     */
    val serversCache = mutableListOf<ServersCache>()
    val isRunning = MutableLiveData<Boolean>()
    val timerResultAction = MutableLiveData<Int>()
    private var realPingJob: Job? = null

    /**
     * Registered on the application context and kept until onCleared. onReceive runs on the main
     * thread, which setting LiveData values requires.
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // 11 and 31 mean running, and 12, 32 and 41 mean stopped. 8 carries an int in content,
            // and 72 cancels the ping run. A missing key reads as 0 and matches nothing.
            when (intent?.getIntExtra("key", 0)) {
                11, 31 -> isRunning.value = true
                12, 32, 41 -> isRunning.value = false
                8 -> timerResultAction.value = intent.getIntExtra("content", 0)
                72 -> realPingJob?.cancel()
            }
        }
    }

    /**
     * Listens for the service's and the tests' messages, then asks the service for its state.
     */
    fun startListenBroadcast() {
        val filter = IntentFilter(MessageUtil.ACTION_ACTIVITY).apply { addAction(MessageUtil.ACTION_TEST) }
        ContextCompat.registerReceiver(getApplication(), mMsgReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        MessageUtil.sendMsg2Service(getApplication(), 1, "")
    }

    override fun onCleared() {
        try {
            getApplication<Application>().unregisterReceiver(mMsgReceiver)
        } catch (e: IllegalArgumentException) {
            // Never registered
        }
        super.onCleared()
    }

    fun reloadServerList() {
        // Guids whose config is missing are skipped.
        serversCache.clear()
        for (guid in MmkvManager.decodeServerList()) {
            MmkvManager.decodeServerConfig(guid)?.let { serversCache.add(ServersCache(guid, it)) }
        }
    }

    fun removeAllServer() {
        MmkvManager.removeAllServer()
        reloadServerList()
    }

    /**
     * Stores one custom V2Ray JSON object as a server, named by its "remarks".
     */
    fun appendCustomConfigServer(server: String): Boolean = try {
        // Missing remarks gives "custom". A non-object JSON or non-primitive remarks throws, and
        // the method returns false.
        val remarks = JsonParser.parseString(server).asJsonObject.get("remarks")?.asString ?: "custom"
        MmkvManager.encodeServerConfig("", ServerConfig("custom", subscriptionId, remarks, fullConfig = server))
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Drops the old results and measures every server at once; a failure is stored as -1.
     */
    fun testAllRealPing() {
        // Cancels an earlier run first, so two runs never write results together.
        realPingJob?.cancel()
        MmkvManager.clearAllTestDelayResults()
        val context = getApplication<Application>()
        // A snapshot, so reloading the list during the run does not change it.
        val servers = serversCache.toList()
        realPingJob = viewModelScope.launch(Dispatchers.IO) {
            for (item in servers) {
                // Children run in parallel on the IO pool, and cancelling realPingJob cancels them
                // all.
                launch {
                    val config = V2rayConfigUtil.getV2rayConfig(context, item.guid)
                    val delay = try {
                        // A server without a usable config counts as failed, so it gets -1.
                        if (config.status) Libv2ray.measureOutboundDelay(config.content, Utils.getDelayTestUrl()) else -1L
                    } catch (e: Exception) {
                        -1L
                    }
                    // The measurement does not stop on cancel, so this check keeps a cancelled run
                    // from writing its late result.
                    if (isActive) MmkvManager.encodeServerTestDelayMillis(item.guid, delay)
                }
            }
        }
    }

    fun testCurrentServerRealPing() {
        // Code 6 asks the service to measure the connected server itself.
        MessageUtil.sendMsg2Service(getApplication(), 6, "")
    }
}
