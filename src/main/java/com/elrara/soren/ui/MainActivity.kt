/*
 * Hosts the main pager and the state its fragment reads: the view model, three progress dialogs,
 * ping results and connection flags. On a fresh start it rebuilds the server list from stored
 * share links and custom configs before the first frame. Running state arrives from the service as
 * a broadcast into mainViewModel.isRunning, which this activity observes to push the config-test
 * setting back to the service. It also shows the splash's second interstitial and reports failing
 * configs to the API, the latter on a caller's worker thread.
 */
package com.elrara.soren.ui

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.elrara.soren.AdManager
import com.elrara.soren.AngApplication
import com.elrara.soren.databinding.ActivityMainBinding
import com.elrara.soren.service.V2RayServiceManager
import com.elrara.soren.ui.adapters.MainAdapter
import com.elrara.soren.ui.dialogs.CustomProgressDialog
import com.elrara.soren.ui.dialogs.ReviewDialogHelper
import com.elrara.soren.util.AngConfigManager
import com.elrara.soren.util.MessageUtil
import com.elrara.soren.util.Utils
import com.elrara.soren.utils.FileManager
import com.elrara.soren.viewmodel.MainViewModel
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Hosts HomeFragment and the state it shares: the servers, their pings and the connection.
 */
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    val mainViewModel: MainViewModel by viewModels()
    /**
     * Opened in multi-process mode, so writes from another process to the same store are seen
     * here.
     */
    val settingsStorage: MMKV by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    val pingListArray = mutableListOf<Int>()
    var isConnecting = false
    /**
     * True only between onResume and onPause, for callers to check before UI work.
     */
    var resumed = false
    val currentConfigName = MutableLiveData<String>()
    var progressDialog: CustomProgressDialog? = null
    var progressDialogConnect: CustomProgressDialog? = null
    var rewardedProgress: CustomProgressDialog? = null
    /**
     * Built on the first report. The timeout setting (10 s when unset) is read once, so later
     * changes apply only to a new activity.
     */
    private val reportClient by lazy {
        OkHttpClient.Builder().callTimeout(FileManager.getLong("timeout", 10000L), TimeUnit.MILLISECONDS).build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        progressDialog = CustomProgressDialog(this)
        progressDialogConnect = CustomProgressDialog(this)
        rewardedProgress = CustomProgressDialog(this)
        // A started connection gets the stored config health test setting.
        mainViewModel.isRunning.observe(this) { running ->
            if (running) MessageUtil.sendMsg2Service(this, 849, FileManager.getBoolean("isTestConfigActive"))
        }
        binding.viewPager.adapter = MainAdapter(this)
        AngApplication.analytics.logEvent("activity_main", null)
        // A recreation (rotation) is not an open: the counts and the view model's servers stay.
        if (savedInstanceState == null) {
            FileManager.set("appOpenCount", FileManager.getInt("appOpenCount") + 1)
            // Runs on the main thread, so decoding and storing every server finishes before the
            // screen draws.
            loadServers()
            ReviewDialogHelper.showReviewDialogIfNeeded(this)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    /**
     * Replaces the server list with the stored share links and custom configs (base64 of a JSON
     * array, one V2Ray JSON each).
     */
    private fun loadServers() {
        // Clears stored servers, their test results and the cache first, so reopening never adds
        // the same links twice.
        mainViewModel.removeAllServer()
        // Because the store was just cleared, append true leaves only the stored links.
        AngConfigManager.importBatchConfig(FileManager.getString("configs"), mainViewModel.subscriptionId, true)
        val customConfigs = FileManager.getString("customConfigs")
        // A missing key reads as empty, which skips parsing.
        if (customConfigs.isNotBlank()) {
            try {
                val decoded = String(Base64.decode(customConfigs, Base64.DEFAULT), Charsets.UTF_8)
                // An element that appendCustomConfigServer rejects is skipped. Bad base64 or a
                // non-array body throws instead and drops all custom servers.
                JsonParser.parseString(decoded).asJsonArray.forEach { mainViewModel.appendCustomConfigServer(it.toString()) }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error parsing custom configs", e)
            }
        }
        // appendCustomConfigServer writes only to storage, so the cache is rebuilt after all
        // appends.
        mainViewModel.reloadServerList()
    }

    fun restartV2Ray() {
        V2RayServiceManager.startV2Ray(this, "main")
    }

    fun showConnectMessage() {
        val message = FileManager.getString("connectMessage")
        // An empty stored message shows nothing.
        if (message.isNotEmpty()) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** Shows the splash's second ad; the ad server's tunnel that the splash left up stops once it is gone. */
    fun showSecondAd() {
        AdManager.interstitialAd2?.let { ad ->
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() = Utils.stopVService(this@MainActivity)
                override fun onAdFailedToShowFullScreenContent(adError: AdError) = Utils.stopVService(this@MainActivity)
            }
            ad.show(this)
        }
        // Cleared right after show, so the same ad is never shown twice and a second call does
        // nothing.
        AdManager.interstitialAd2 = null
    }

    /**
     * Reports a config whose ping failed to the first API address that takes it. Blocking: called
     * on the IO dispatcher.
     */
    fun checkConfigApi(urls: List<String>, context: Context, config: String) {
        // Tries addresses in order and stops at the first 2xx reply. Exceptions and non-2xx
        // replies move on to the next address, and an empty list sends nothing.
        for (url in urls) {
            val request = Request.Builder()
                .url("$url/sub")
                .addHeader("Type", "report")
                .addHeader("Package-Name", context.packageName)
                .addHeader("Device-ID", FileManager.getString("uuid"))
                .post(config.toRequestBody())
                .build()
            try {
                // use closes the response, releasing the connection even on a non-2xx answer.
                if (reportClient.newCall(request).execute().use { it.isSuccessful }) return
            } catch (e: Exception) {
                Log.w("MainActivity", "Config report failed for $url: ${e.message}")
            }
        }
    }
}
