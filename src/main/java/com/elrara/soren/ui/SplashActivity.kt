package com.elrara.soren.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.elrara.soren.AdManager
import com.elrara.soren.AngApplication
import com.elrara.soren.R
import com.elrara.soren.databinding.ActivitySplashBinding
import com.elrara.soren.model.ApiResponse
import com.elrara.soren.model.ConfigResponse
import com.elrara.soren.model.UpdateData
import com.elrara.soren.receiver.NetworkChangeReceiver
import com.elrara.soren.service.V2RayServiceManager
import com.elrara.soren.ui.dialogs.CustomDialogHelper
import com.elrara.soren.util.EnQUtils
import com.elrara.soren.util.FirebaseToken
import com.elrara.soren.util.MmkvManager
import com.elrara.soren.util.Utils
import com.elrara.soren.util.getter
import com.elrara.soren.util.theme.SaveSharedPrefernce
import com.elrara.soren.utils.FileManager
import com.elrara.soren.viewmodel.MainViewModel
import com.tencent.mmkv.MMKV
import java.security.MessageDigest
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Startup flow: VPN consent, then token, update check, main config request, stored settings, an
 * optional ad flow that may connect through ad servers, and finally MainActivity.
 */
class SplashActivity : AppCompatActivity(), OnLocaleChangedListener, EnQUtils {

    companion object {
        private const val TAG = "SplashActivity"
        private const val REQUEST_TIMEOUT = 10000L
        const val AD_TIMEOUT_STEP = 100L
        private const val HANDLER_DELAY_MS = 1000L

        /**
         * Shared by every instance. showRetryButton clears it.
         */
        @Volatile
        var isNeedToStop = false

        @Volatile
        var adClicked = false

        private var MAX_HANDLER_COUNTER = 15
    }

    lateinit var binding: ActivitySplashBinding
    val mainViewModel: MainViewModel by viewModels()
    private val mainStorage by lazy { MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE) }

    private var handler: Handler? = null
    private var isFirstRun = true
    private var pingListArray = mutableListOf<Int>()
    val isProcessingRequest = AtomicBoolean(false)

    private var mInterstitialAd: InterstitialAd? = null
    private var isAdFlowCompleted = false
    private var isAdFlowInProgress = false
    var isActivityDestroyed = false
    var currentAdTimer: CountDownTimer? = null

    private var initializationJob: Job? = null

    /**
     * tryRequestRecursively tries these in list order, starting at index 0.
     */
    private val urls = listOf(
        getter.v2ray(
            "eaYfpxINqORrYZ2MHHjlkWsTcDIi6BguR3yx0EfJQpUthoOD3Fvd6jrCHP82XTYE",
            "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7="
        ),
        getter.v2ray(
            "eaYfpxINqORrYZ2MHHjlkR2sLpRoZuEMaBQ+1hAzdXo3I2WminW95vVHZWBTvVRm",
            "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7="
        ),
        getter.v2ray(
            "UKJDUjo78snGEW/I9abuWQiaUS7y7nl/zwtO2MBLlyw=",
            "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7="
        )
    )

    private var networkReceiver: NetworkChangeReceiver? = null
    private val requestVpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The gate is reset before the delayed call. Without that, a flag left set by an
            // earlier attempt would make fetchFirebaseTokenAndRunRequests return at once.
            isProcessingRequest.set(false)
            Handler(Looper.getMainLooper()).postDelayed({
                fetchFirebaseTokenAndRunRequests()
            }, 500)
        } else {
            showVpnPermissionDialog()
        }
    }

    override fun onBeforeLocaleChanged() {
    }

    override fun onAfterLocaleChanged() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // lifecycleScope starts on the main thread, so the steps before delay(500) run inside
            // onCreate.
            initializationJob = lifecycleScope.launch {
                initializeApp()
                mainViewModel.startListenBroadcast()

                // Set timezone
                val timezone = FileManager.getString("timezone", "")
                // An empty value keeps the device zone. An unknown ID makes TimeZone.getTimeZone
                // return GMT.
                if (!timezone.equals("")) {
                    TimeZone.setDefault(TimeZone.getTimeZone(timezone))
                }

                setupUI()
                AngApplication.analytics.logEvent("activity_splash", null)

                delay(500)
                // Handler-based waits depend on this handler. Calls made before this point post
                // nothing.
                handler = Handler(Looper.getMainLooper())
                val timeoutInSeconds = FileManager.getInt("connectSplashTimeout", 15)
                MAX_HANDLER_COUNTER = timeoutInSeconds

                checkVpnPermission()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during initialization", e)
            proceedToMainActivitySafely()
        }
    }

    private fun initializeApp() {
        try {
            isFirstRun = FileManager.getBoolean("FIRSTRUN", true)

            // Apply theme
            applyTheme()

            // Register network receiver
            networkReceiver = NetworkChangeReceiver()
            registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

            // Check VPN preparation
            VpnService.prepare(this)

            // Stop V2Ray service
            Utils.stopVService(this)
            MmkvManager.init(this)
        } catch (e: Exception) {
            Log.e(TAG, "Error in initializeApp", e)
            throw e
        }
    }

    private fun applyTheme() {
        try {
            when (SaveSharedPrefernce.getChecktheme(applicationContext)) {
                0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error applying theme", e)
            // Continue with system default theme
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    private fun setupUI() {
        try {
            binding = ActivitySplashBinding.inflate(layoutInflater)
            setContentView(binding.root)
            setupWindowInsets()
            setupClickListeners()
            binding.appVersion.text = getString(R.string.app_version) + " 2.1"
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up UI", e)
            throw e
        }
    }

    private fun setupWindowInsets() {
        try {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up window insets", e)
            // Non-critical, continue
        }
    }

    private fun setupClickListeners() {
        binding.tryagainBtn.setOnClickListener {
            if (!isProcessingRequest.get()) {
                binding.failedFetch.text = getString(R.string.getting_data)
                binding.tryagainBtn.visibility = View.INVISIBLE
                binding.tryagainBtn.isEnabled = false

                Handler(Looper.getMainLooper()).postDelayed({
                    checkVpnPermission()
                }, 500)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            VpnService.prepare(this)
        } catch (e: Exception) {
            Log.e(TAG, "Error in onResume", e)
        }
        // Re-register receiver if needed
        if (networkReceiver == null) {
            networkReceiver = NetworkChangeReceiver()
            registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    override fun onPause() {
        // Unregister receiver while paused
        networkReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered, ignore
            }
            // Setting this to null lets onResume register a fresh receiver.
            networkReceiver = null
        }
        super.onPause()
    }

    // True when the activity is gone or a stop was requested
    fun shouldInterrupt(): Boolean {
        return isActivityDestroyed || isNeedToStop
    }

    private fun checkVpnPermission() {
        try {
            if (VpnService.prepare(this) != null) {
                showVpnPermissionDialog()
            } else {
                fetchFirebaseTokenAndRunRequests()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking VPN permission", e)
            showRetryButton()
        }
    }

    private fun showVpnPermissionDialog() {
        // The dialog is deferred until the activity is resumed, then checked against finishing or
        // destroyed.
        lifecycleScope.launchWhenResumed {
            if (!isFinishing && !isDestroyed) {
                CustomDialogHelper.customDialog(
                    getString(R.string.vpn_title),
                    getString(R.string.vpn_desc),
                    getString(R.string.vpn_allow),
                    getString(R.string.exit),
                    onVpnAllowed(this@SplashActivity),
                    onVpnExit(this@SplashActivity),
                    this@SplashActivity,
                    true
                )
            }
        }
    }

    fun requestVpnPermission() {
        try {
            val intent = VpnService.prepare(this)
            if (intent != null) {
                requestVpnPermission.launch(intent)
            } else {
                fetchFirebaseTokenAndRunRequests()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error requesting VPN permission", e)
            showRetryButton()
        }
    }

    private fun fetchFirebaseTokenAndRunRequests() {
        // Only one token-and-request chain runs at a time. The flag is cleared on the failure
        // paths, in showRetryButton, proceedAfterAd and onDestroy, and after VPN consent is
        // granted.
        if (isProcessingRequest.getAndSet(true)) {
            return
        }

        // Use lifecycle-aware coroutine scope
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val jsonString = FirebaseToken.fetchTokenJson(this@SplashActivity)
                val jsonObject = JSONObject(jsonString)

                withContext(Dispatchers.Main) {
                    handleFirebaseJson(jsonObject, this@SplashActivity)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching Firebase token", e)
                withContext(Dispatchers.Main) {
                    handleFirebaseFailure(this@SplashActivity)
                }
            }
        }
    }

    fun runRequests() {
        try {
            makeInitialGetRequest(urls, this) { string ->
                binding.progressBar.progress = 5
                handleInitialResponse(string)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error running requests", e)
            isProcessingRequest.set(false)
            showRetryButton()
        }
    }

    /**
     * Null means every address failed, which leads to Retry. An empty string carries no update
     * info, so the flow goes straight to the main request.
     */
    private fun handleInitialResponse(initialData: String?) {
        try {
            when {
                initialData == null -> showRetryButton()
                initialData.isEmpty() -> runMainRequest()
                else -> processUpdateData(initialData)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling initial response", e)
            isProcessingRequest.set(false)
            showRetryButton()
        }
    }

    private fun processUpdateData(initialData: String) {
        try {
            val updateData = Gson().fromJson(initialData, UpdateData::class.java)
            // Unknown types and unparsable payloads all fall through to the main request. An
            // update response therefore never stops startup unless it is "hasUpdate" or
            // "maintenance".
            when (updateData.type) {
                "hasUpdate" -> handleUpdate(updateData)
                "maintenance" -> showMaintenanceDialog()
                else -> runMainRequest()
            }
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "JSON parsing error in processUpdateData", e)
            runMainRequest()
        } catch (e: Exception) {
            Log.e(TAG, "Error processing update data", e)
            runMainRequest()
        }
    }

    private fun handleUpdate(updateData: UpdateData) {
        try {
            // This number equals the App-Version-Code header sent in buildRequest. Change both
            // together, or an installed build will keep being offered its own version.
            if (updateData.version > 20251224) {
                showUpdateDialog(updateData)
            } else {
                runMainRequest()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling update", e)
            runMainRequest()
        }
    }

    // Update dialog with lifecycle awareness
    private fun showUpdateDialog(updateData: UpdateData) {
        lifecycleScope.launch {
            // Wait for resumed state before showing dialog
            this@SplashActivity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                showUpdateContent(updateData)
            }
        }
    }

    // Maintenance dialog with lifecycle awareness
    private fun showMaintenanceDialog() {
        binding.progressBar.progress = 3

        lifecycleScope.launch {
            // Wait for resumed state before showing dialog
            this@SplashActivity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                showMaintenanceContent()
            }
        }
    }

    fun runMainRequest() {
        try {
            makeGetRequest(urls, this) { string ->
                binding.progressBar.progress = 6
                handleMainResponse(string)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error running main request", e)
            isProcessingRequest.set(false)
            showRetryButton()
        }
    }

    private fun handleMainResponse(responseData: String?) {
        try {
            when {
                responseData != null -> processConfigResponse(responseData)
                else -> {
                    showRetryButton()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling main response", e)
            isProcessingRequest.set(false)
            showRetryButton()
        }
    }

    // Stores the fetched configs and settings, then continues with the ad flow
    private fun processConfigResponse(responseData: String) {
        try {
            val gson = Gson()
            // The same payload is read into two models. Configs come from ConfigResponse, and the
            // message and settings come from ApiResponse.
            val configResponse: ConfigResponse = gson.fromJson(responseData, ConfigResponse::class.java)
            val response: ApiResponse = gson.fromJson(responseData, ApiResponse::class.java)
            FileManager.set("configs", configResponse.config)
            FileManager.set("customConfigs", configResponse.customConfig)
            FileManager.set("adsNormalConfig", configResponse.adsNormalConfig)
            FileManager.set("adsCustomConfig", configResponse.adsCustomConfig)
            FileManager.set("message", response.personalMessage)

            // Settings must be stored before prepareForAd, because shouldShowAd and the ad flow
            // read these keys.
            init(response.settings)

            // A start without stored consent shows the terms first; Agree goes on to prepareForAd.
            if (FileManager.getBoolean("AGREED", false)) prepareForAd() else showAgreementDialog()
        } catch (e: JsonSyntaxException) {
            isProcessingRequest.set(false)
            showRetryButton()
        } catch (e: Exception) {
            isProcessingRequest.set(false)
            showRetryButton()
        }
    }

    private fun showAgreementDialog() {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                try {
                    CustomDialogHelper.customDialog(
                        getString(R.string.agreement_title),
                        getString(R.string.agreement_desc),
                        getString(R.string.agree),
                        getString(R.string.exit),
                        onAgreementAccepted(this@SplashActivity),
                        onAgreementExit(this@SplashActivity),
                        this,
                        true,
                        false
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Error showing agreement dialog", e)
                    finish()
                }
            }
        }
    }

    private fun makeInitialGetRequest(urls: List<String>, context: Context, callback: (String?) -> Unit) {
        updateUIForRequestStart()
        tryRequestRecursively(createHttpClient(), urls, 0, true, callback)
    }

    private fun makeGetRequest(urls: List<String>, context: Context, callback: (String?) -> Unit) {
        updateUIForRequestStart()
        tryRequestRecursively(createHttpClient(), urls, 0, false, callback)
    }

    /**
     * Create HTTP Client with the stored timeout
     */
    private fun createHttpClient(): OkHttpClient {
        // The stored value is in milliseconds and applies to the connect, read and whole-call
        // limits. It is saved only after the main request, so the first requests of a new install
        // use 10000 ms.
        return OkHttpClient.Builder()
            .connectTimeout(FileManager.getLong("timeout", REQUEST_TIMEOUT), TimeUnit.MILLISECONDS)
            .readTimeout(FileManager.getLong("timeout", REQUEST_TIMEOUT), TimeUnit.MILLISECONDS)
            .callTimeout(FileManager.getLong("timeout", REQUEST_TIMEOUT), TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Check if the internet is reachable (3 seconds timeout)
     */
    private fun checkInternet(callback: (Boolean) -> Unit) {
        // A fixed 3 s for the whole call, separate from the stored timeout.
        val client = OkHttpClient.Builder()
            .callTimeout(3, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url("https://www.google.com/generate_204")
            .get()
            .build()
        client.newCall(request).enqueue(internetCheckCallback(callback))
    }

    fun tryRequestRecursively(
        client: OkHttpClient,
        urls: List<String>,
        index: Int,
        isInitial: Boolean,
        callback: (String?) -> Unit
    ) {
        // All addresses are used up. Without VPN consent the flow shows Retry. Otherwise a 204
        // probe decides: internet reachable means the servers are down, so maintenance is shown;
        // unreachable means callback(null), which leads to Retry.
        if (index >= urls.size) {
            if (VpnService.prepare(this) != null) {
                showRetryButton()
            } else {
                checkInternet { isOnline ->
                    if (isOnline) {
                        // Internet is reachable, but no address returned data
                        AngApplication.analytics.logEvent("api_dead", null)
                        showMaintenanceDialog()
                    } else {
                        callback(null)
                    }
                }
            }
            return
        }
        try {
            // Only the initial request of a first run makes and stores a new UUID and clears
            // FIRSTRUN. All other requests reuse the stored "uuid".
            val uid = if (isInitial && isFirstRun) {
                AngApplication.analytics.logEvent("first_run", null)
                FileManager.set("FIRSTRUN", false)
                isFirstRun = false
                UUID.randomUUID().toString().also { FileManager.set("uuid", it) }
            } else {
                FileManager.getString("uuid")
            }
            // The type is "data" for the initial update check and "import" for the main config
            // request.
            val request = buildRequest(urls[index], uid, if (isInitial) "data" else "import")
            client.newCall(request).enqueue(tryRequestCallback(urls, index, this, client, isInitial, callback))
        } catch (e: Exception) {
            // An exception while building or enqueuing the request moves on to the next address.
            tryRequestRecursively(client, urls, index + 1, isInitial, callback)
        }
    }

    /**
     * Create request with all headers
     */
    private fun buildRequest(url: String, uuid: String, type: String): Request {
        // "/sub" is appended directly to each address.
        return Request.Builder()
            .url("$url/sub")
            .addHeader("Connection", "close")
            .addHeader("User-agent", "soren/2.1")
            .addHeader("Package-Name", packageName)
            .addHeader("Device-ID", uuid)
            .addHeader("Finger-Print", getAppSignature(this).take(10))
            .addHeader("Signal-Id", "null")
            .addHeader("Android-Api", android.os.Build.VERSION.SDK_INT.toString())
            .addHeader("android", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
            .addHeader("Mobile", Build.MODEL.toString())
            .addHeader("Type", type)
            .addHeader("App-Version", "2.1")
            .addHeader("App-Version-Code", "20251224")
            .addHeader("serial", FileManager.getString("e"))
            .build()
    }

    /**
     * Rebuilds pingListArray so that position i matches serversCache[i]. A missing delay is stored
     * as 0. It returns false at the first server with no delay string, or with the text "null",
     * which leaves pingListArray only partly filled.
     */
    private fun isAllConfigHasPing(): Boolean {
        pingListArray.clear()
        for (index in 0 until mainViewModel.serversCache.size) {
            val outPutAffiliationInfo = MmkvManager.decodeServerAffiliationInfo(mainViewModel.serversCache[index].guid)
            val resultString = outPutAffiliationInfo?.testDelayString
            pingListArray.add(index, outPutAffiliationInfo?.testDelayMillis?.toInt() ?: 0)
            if (resultString.isNullOrEmpty() || resultString == "null") {
                return false
            }
        }
        return true
    }

    // Helper method to categorize pings by type
    private fun categorizePings(validPings: List<Pair<Int, Int>>): Map<String, List<Pair<Int, Int>>> {
        return mapOf(
            "normal" to validPings.filter { (index, _) ->
                val remarks = mainViewModel.serversCache[index].config.remarks
                !remarks.contains("P-", true) &&
                        !remarks.contains("V-", true) &&
                        !remarks.contains("@-", true) &&
                        !remarks.contains("T-", true)
            },
            "plus" to validPings.filter { (index, _) ->
                mainViewModel.serversCache[index].config.remarks.contains("P-", true)
            },
            "vip" to validPings.filter { (index, _) ->
                mainViewModel.serversCache[index].config.remarks.contains("V-", true)
            },
            "public" to validPings.filter { (index, _) ->
                mainViewModel.serversCache[index].config.remarks.contains("@-", true)
            },
            "tunnel" to validPings.filter { (index, _) ->
                mainViewModel.serversCache[index].config.remarks.contains("T-", true)
            }
        )
    }

    // Helper method to determine priority order based on server type
    private fun getPrioritizedPings(
        categorizedPings: Map<String, List<Pair<Int, Int>>>,
        activeServerType: String
    ): Pair<List<Pair<Int, Int>>, String> {
        // Each type searches itself first and then falls back in a fixed order. An unknown or
        // empty type uses the normal order.
        val searchOrder = when (activeServerType) {
            "plus" -> listOf("plus", "normal", "vip", "public" , "tunnel")
            "vip" -> listOf("vip", "plus", "normal", "public", "tunnel")
            "normal" -> listOf("normal", "plus", "vip", "public", "tunnel")
            "public" -> listOf("public", "normal", "plus", "vip", "tunnel")
            "tunnel" -> listOf("tunnel","normal", "plus", "vip","public")
            else -> listOf("normal", "plus", "vip", "public", "tunnel")
        }

        // Find first non-empty category based on priority order
        for (category in searchOrder) {
            val pings = categorizedPings[category]
            if (!pings.isNullOrEmpty()) {
                return Pair(pings, category)
            }
        }

        // Fallback: return all pings if nothing found
        return Pair(categorizedPings.values.flatten(), "fallback")
    }

    // Helper method to select ping based on connection type
    private fun selectPing(pings: List<Pair<Int, Int>>, connectType: String): Pair<Int, Int> {
        // "random" picks uniformly. Any other value picks the lowest delay. An empty list makes
        // random() throw NoSuchElementException.
        return when (connectType) {
            "random" -> pings.random()
            else -> pings.minByOrNull { it.second } ?: pings.random()
        }
    }

    // Loads and shows the splash interstitial, guarded by a timeout timer
    private fun loadAd() {
        if (shouldInterrupt()) {
            showRetryButton()
            return
        }
        try {
            val secondAdActivated = FileManager.getBoolean("isBcAd")
            // These flags are shared by both load callbacks and passed to loadAdTimer. Whichever
            // callback first sets firstAdCompleted handles the outcome, and the other does
            // nothing.
            val firstAdCompleted = Ref.BooleanRef()
            val firstAdFailed = Ref.BooleanRef()
            isAdFlowInProgress = true
            val adRequest = AdRequest.Builder().build()
            val firstAdTimeout = FileManager.getInt("firstAdTimeout").toLong()

            // Start ad timer
            currentAdTimer?.cancel()
            currentAdTimer = loadAdTimer(
                firstAdTimeout,
                this,
                firstAdCompleted,
                firstAdFailed
            )
            currentAdTimer?.start()

            InterstitialAd.load(
                this,
                FileManager.getString("splashToken", "/23120430036,23131518395/com.elrara.soren_Interstitial_NewSp"),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        AngApplication.analytics.logEvent("ad_sp_failed_load", null)
                        if (shouldInterrupt()) {
                            currentAdTimer?.cancel()
                            showRetryButton()
                            return
                        }
                        if (!isActivityDestroyed && !firstAdCompleted.element) {
                            firstAdCompleted.element = true
                            currentAdTimer?.cancel()
                            firstAdFailed.element = true
                            handleFirstAdFailure()
                        }
                    }
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        AngApplication.analytics.logEvent("ad_sp_loaded", null)
                        if (shouldInterrupt()) {
                            currentAdTimer?.cancel()
                            showRetryButton()
                            return
                        }
                        if (!isActivityDestroyed && !firstAdCompleted.element) {
                            firstAdCompleted.element = true
                            currentAdTimer?.cancel()
                            binding.progressBar.progress = 80
                            mInterstitialAd = interstitialAd
                            setupFirstAdCallbacks()
                            mInterstitialAd?.show(this@SplashActivity)
                            // The second ad loads while the first is on screen. shouldProceed is
                            // false so that this load never calls proceedAfterAd itself.
                            if (secondAdActivated) {
                                loadSecondAd(false, firstAdFailed.element)
                            }
                        }
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error loading ad", e)
            handleFirstAdFailure()
        }
    }

    // Ad callbacks setup
    private fun setupFirstAdCallbacks() {
        val secondAdActivated = FileManager.getBoolean("isBcAd")
        val firstAdDismissed = Ref.BooleanRef()

        mInterstitialAd?.fullScreenContentCallback = firstAdFullScreenCallback(
            firstAdDismissed, this, secondAdActivated
        )
    }

    fun handleFirstAdFailure() {
        val secondAdActivated = FileManager.getBoolean("isBcAd")
        try {
            if (secondAdActivated) {
                // The first ad failed, so the second ad is loaded with shouldProceed true. This
                // path must navigate on its own.
                loadSecondAd(true, true) // firstAdFailed = true
            } else {
                stopVPN(this)
                proceedAfterAd()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in handleFirstAdFailure", e)
            proceedAfterAd()
        }
    }

    // Loads the second interstitial, guarded by a timeout timer
    fun loadSecondAd(shouldProceed: Boolean, firstAdFailed: Boolean) {
        if (isActivityDestroyed) return
        try {
            val secondAdCompleted = Ref.BooleanRef()
            // After a first-ad failure the wait is a fixed 5000 ms instead of the stored
            // secondAdTimeout.
            val secondAdTimeout = if (firstAdFailed) {
                // 5 seconds when the first ad failed
                5000L
            } else {
                FileManager.getInt("secondAdTimeout").toLong()
            }
            // Start second ad timer
            currentAdTimer?.cancel()
            currentAdTimer = loadSecondAdTimer(
                secondAdTimeout,
                this,
                secondAdCompleted,
                shouldProceed
            )
            currentAdTimer?.start()

            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                FileManager.getString("bcToken", "/23120430036,23131518395/com.elrara.soren_Interstitial_NewBc"),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        AngApplication.analytics.logEvent("ad_bc_failed_load", null)
                        if (shouldInterrupt()) {
                            currentAdTimer?.cancel()
                            showRetryButton()
                            return
                        }
                        if (!isActivityDestroyed && !secondAdCompleted.element) {
                            secondAdCompleted.element = true
                            currentAdTimer?.cancel()
                            binding.progressBar.progress = 100
                            stopVPN(this@SplashActivity)
                            if (shouldProceed) {
                                proceedAfterAd()
                            }
                            // Clears the second-ad state so that later screens do not wait on an
                            // ad that never loaded.
                            FileManager.set("isSecondAdLoaded", false)
                            AdManager.onSecondAdLoaded = null
                        }
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        AngApplication.analytics.logEvent("ad_bc_loaded", null)
                        lifecycleScope.launch {
                            showSecondAd(secondAdCompleted, ad, shouldProceed)
                        }
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error loading second ad", e)
            binding.progressBar.progress = 100
            stopVPN(this)
            if (shouldProceed) {
                proceedAfterAd()
            }
        }
    }

    fun proceedAfterAd() {
        // When interrupted, this shows Retry instead of navigating. showRetryButton clears
        // isNeedToStop, so the next attempt is not blocked.
        if (shouldInterrupt()) {
            showRetryButton()
            return
        }
        try {
            isAdFlowCompleted = true
            isAdFlowInProgress = false
            isProcessingRequest.set(false)
            binding.progressBar.progress = 100
            proceedToMainActivity()
        } catch (e: Exception) {
            Log.e(TAG, "Error in proceedAfterAd", e)
            proceedToMainActivitySafely()
        }
    }

    private fun proceedToMainActivity() {
        if (isActivityDestroyed || isFinishing) return
        try {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } catch (e: Exception) {
            Log.e(TAG, "Error proceeding to main activity", e)
            proceedToMainActivitySafely()
        }
    }

    private fun proceedToMainActivitySafely() {
        try {
            startActivity(Intent(this, MainActivity::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "Critical error - cannot start MainActivity", e)
        } finally {
            finish()
        }
    }

    // Ad display condition check
    private fun shouldShowAd(): Boolean {
        // A restart intent skips ads. Otherwise ads need isSplashAd and appOpenCount at least
        // timeForActivateAds. Example: count 2 with threshold 3 gives false.
        if (intent.getBooleanExtra("restart", false)) return false

        return try {
            val timeForActivateAds = FileManager.getInt("timeForActivateAds")
            val appOpenCount = FileManager.getInt("appOpenCount")
            FileManager.getBoolean("isSplashAd") && (appOpenCount >= timeForActivateAds)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking shouldShowAd", e)
            false
        }
    }

    private fun updateUIForRequestStart() {
        runOnUiThread {
            binding.tryagainBtn.visibility = View.INVISIBLE
            binding.tryagainBtn.isEnabled = false
            binding.progressBar.progress = 3
        }
    }

    private fun updateUIForAdStart() {
        runOnUiThread {
            binding.progressBar.visibility = View.VISIBLE
            binding.progressBar.progress = 3
        }
    }

    fun showRetryButton() {
        runOnUiThread {
            // Clearing both flags here is what lets the Retry click and
            // fetchFirebaseTokenAndRunRequests start again.
            isNeedToStop = false
            isProcessingRequest.set(false)
            binding.tryagainBtn.visibility = View.VISIBLE
            binding.tryagainBtn.isEnabled = true
            binding.progressBar.progress = 3
            binding.failedFetch.text = getString(R.string.failed_to_get_data)
        }
    }

    private fun getAppSignature(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val signatures = packageInfo.signatures
            if (signatures != null && signatures.isNotEmpty()) {
                val signature = signatures[0]
                // "SHA" resolves to SHA-1, which gives 20 bytes and 40 hex characters.
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val publicKeyBytes = md.digest()
                bytesToHex(publicKeyBytes)
            } else {
                "null"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting app signature", e)
            "null"
        }
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val hexString = StringBuilder()
        for (byte in bytes) {
            // For a Byte argument, %02X formats the unsigned value. Example: 0x0A gives "0A" and
            // -1 gives "FF".
            val hex = String.format("%02X", byte)
            hexString.append(hex)
        }
        return hexString.toString()
    }

    private fun init(settings: com.elrara.soren.model.Settings) {
        try {
            FileManager.set("timer", settings.timer)
            FileManager.set("tunnelTimer", settings.tunnelTimer)
            FileManager.set("initialTimer", settings.initialTimer)
            FileManager.set("splashToken", settings.splashToken)
            FileManager.set("bcToken", settings.bcToken)
            FileManager.set("acToken", settings.acToken)
            FileManager.set("rewardToken", settings.rewardToken)
            FileManager.set("banner", settings.banner)
            FileManager.set("connectType", settings.connectType)
            FileManager.set("maxPing", settings.maxPing)
            FileManager.set("config", settings.appConfig)
            FileManager.set("firstAdTimeout", settings.firstAdTimeout)
            FileManager.set("secondAdTimeout", settings.secondAdTimeout)
            FileManager.set("timeForActivateAds", settings.timeForActivateAds)
            FileManager.set("isCheckConfigs", settings.isCheckConfigs)
            FileManager.set("channel", settings.channel)
            FileManager.set("dialogUrl", settings.dialogUrl)
            FileManager.set("email", settings.email)
            FileManager.set("server_type", settings.defaultServerType)
            FileManager.set("splash_server_type", settings.defaultSplashServerType)
            FileManager.set("isSplashAd", settings.isSplashAd)
            FileManager.set("isBcAd", settings.isBcAd)
            FileManager.set("isAcAd", settings.isAcAd)
            FileManager.set("isRewardedAd", settings.isRewardedAd)
            FileManager.set("adConfig", settings.adConfig)
            FileManager.set("directApps", settings.directApps)
            FileManager.set("globalSettings", settings.globalSettings)
            FileManager.set("connectMessage", settings.connectMessage)
            FileManager.set("topCountries", settings.topCountries)
            FileManager.set("isShitCountryActive", settings.isShitCountryActive)
            FileManager.set("ipApi", settings.ipApi)
            FileManager.set("isHideTimer", settings.isHideTimer)
            FileManager.set("isTestConfigActive", settings.isTestConfigActive)
            FileManager.set("testConfigNumber", settings.testConfigNumber)
            FileManager.set("testConfigNumberSplash", settings.testConfigNumberSplash)
            FileManager.set("testConfigDuration", settings.testConfigDuration)
            FileManager.set("testConfigWaitForNext", settings.testConfigWaitForNext)
            FileManager.set("testConfigTimeout", settings.testConfigTimeout)
            FileManager.set("isSecondAdLoaded", false)
            FileManager.set("timeout", settings.timeout)
            FileManager.set("isShowLoadingServers", settings.isShowLoadingServers)
            FileManager.set("policyUrl", settings.policyUrl)
            FileManager.set("connectTimeout", settings.connectTimeout)
            FileManager.set("connectSplashTimeout", settings.connectSplashTimeout)
            FileManager.set("isUnlimited", settings.isUnlimited)
            FileManager.set("timezone", settings.timezone)
            FileManager.set("isConfigDeadOptional", settings.isConfigDeadOptional)
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing settings", e)
        }
    }

    fun prepareForAd() {
        try {
            if (shouldShowAd()) {
                startAdServer(this)
            } else {
                proceedAfterAd()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error preparing for ad", e)
            proceedAfterAd()
        }
    }

    private fun startAdServer(context: Context) {
        // Use lifecycleScope for coroutine management
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                setupAdServer(context, adServerCallback(this@SplashActivity))
            } catch (e: Exception) {
                Log.e(TAG, "Error in startAdServer", e)
                this@SplashActivity.proceedAfterAd()
            }
        }
    }

    private fun setupAdServer(context: Context, callback: AdPreparationCallback) {
        // The caller is on Dispatchers.IO. The view model and view work here needs the main
        // thread.
        runOnUiThread {
            try {
                FileManager.set("isShown", false)
                updateUIForAdStart()
                updateProgress(10)
                // The server list is cleared before the ad configs are imported. Later ping
                // indices therefore refer only to the servers imported by this flow.
                mainViewModel.removeAllServer()
                updateProgress(20)

                val serverCallback = setupAdServerCallback(this, callback)
                loadServers(serverCallback)
            } catch (e: Exception) {
                Log.e(TAG, "Error in setupAdServer", e)
                callback.onFailure(e.message)
                proceedAfterAd()
            }
        }
    }

    private fun loadServers(callback: AdPreparationCallback) {
        val normalServers = FileManager.getString("adsNormalConfig", "")
        val customServers = FileManager.getString("adsCustomConfig", "")
        runOnUiThread {
            binding.failedFetch.text = getString(R.string.testing_servers)
        }
        // A normal string of only whitespace passes this test and is still imported below.
        if (normalServers.isEmpty() && customServers.isBlank()) {
            callback.onFailure("No server configs available")
            return
        }

        // Two slots, one for the normal batch and one for the custom list. Each branch below marks
        // its slot exactly once, either through its callback or directly when that source is
        // empty. The emptiness tests here must match the ones at the two branches: isEmpty for
        // normal, isBlank for custom. Otherwise a slot is never marked and the tracker never
        // fires.
        val completionObserver = ServerLoadCompletionTracker(2) { success ->
            if (success) {
                callback.onSuccess()
            } else {
                callback.onFailure("Failed to load some server configs")
            }
        }

        if (normalServers.isNotEmpty()) {
            importBatchConfig(normalServers, batchConfigCallback(completionObserver))
        } else {
            completionObserver.markCompleted(true)
        }

        if (customServers.isNotBlank()) {
            importCustomConfigs(customServers, customConfigCallback(completionObserver))
        } else {
            completionObserver.markCompleted(true)
        }
    }

    /**
     * Load batch config on the IO dispatcher
     */
    private fun importBatchConfig(server: String, callback: AdPreparationCallback) {
        lifecycleScope.launch(Dispatchers.IO) {
            importBatchConfigAsync(server, callback)
        }
    }

    private fun importCustomConfigs(customConfigs: String, callback: AdPreparationCallback) {
        try {
            // The custom configs are Base64 of a JSON array. Each element is passed on as its JSON
            // text.
            val decodedCustom = String(Base64.decode(customConfigs, Base64.DEFAULT), Charsets.UTF_8)
            val customArray = JsonParser.parseString(decodedCustom).asJsonArray
            // An empty array succeeds at once, because a tracker sized to 0 would get no
            // markCompleted call and would never report.
            if (customArray.size() == 0) {
                callback.onSuccess()
                return
            }
            // One slot per array element, so each element's callback must mark exactly once. With
            // 3 entries and one failed append, onFailure is reported once, after all three finish.
            val completionObserver = ServerLoadCompletionTracker(customArray.size()) { success ->
                if (success) {
                    callback.onSuccess()
                } else {
                    callback.onFailure("Failed to load some custom configs")
                }
            }
            for (element in customArray) {
                importSingleCustomConfig(element.toString(), customImportCallback(completionObserver))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing custom configs", e)
            callback.onFailure(e.message)
        }
    }

    private fun importSingleCustomConfig(server: String?, callback: AdPreparationCallback) {
        try {
            // A null or empty element counts as a success so that the tracker's count still
            // reaches the array size.
            if (server.isNullOrEmpty()) {
                callback.onSuccess()
                return
            }
            if (mainViewModel.appendCustomConfigServer(server)) {
                callback.onSuccess()
            } else {
                callback.onFailure("Failed to append custom config")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error importing single custom config", e)
            callback.onFailure(e.message)
        }
    }

    fun processAdServer() {
        try {
            updateProgress(50)
            // A country match loads the ad directly. Every other outcome connects to the best ad
            // server first and then loads the ad: no match, gate off, or a failed lookup.
            checkUserCountry(object : AdPreparationCallback {
                override fun onSuccess() {
                    updateProgress(55)
                    loadAd()
                }

                override fun onFailure(error: String?) {
                    updateProgress(55)
                    connectToBestServer()
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error in processAdServer", e)
            proceedAfterAd()
        }
    }

    private fun checkUserCountry(callback: AdPreparationCallback) {
        try {
            // When this flag is off, the outcome is treated as a non-match, so the connect path
            // runs. An empty country list instead counts as a match.
            val shitCountryEnabled = FileManager.getBoolean("isShitCountryActive", false)
            if (!shitCountryEnabled) {
                callback.onFailure()
                return
            }

            val targetCountriesString = FileManager.getString("topCountries")
            // Example: " us, de ," becomes ["US", "DE"]. Entries are trimmed, upper-cased, and
            // empty entries dropped.
            val targetCountries = targetCountriesString.split(",").map { it.trim().uppercase() }
                .filter { it.isNotEmpty() }

            if (targetCountries.isEmpty()) {
                callback.onSuccess()
                return
            }
            // Use lifecycle-aware coroutine
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val client = createHttpClient()

                    val request = Request.Builder()
                        .url(FileManager.getString("ipApi", "https://google.com"))
                        .header("User-Agent", "Mozilla/5.0")
                        .header("Accept", "application/json")
                        .build()

                    // A blocking call is fine here because it runs on Dispatchers.IO. "use" closes
                    // the response on every path.
                    client.newCall(request).execute().use { response ->
                        val body = response.body?.string()

                        if (response.isSuccessful && !body.isNullOrEmpty()) {
                            val json = JSONObject(body)
                            // The body must be a JSON object with "country_code". A missing key
                            // throws JSONException, which the catch below turns into a failure.
                            val countryCode = json.getString("country_code").uppercase()
                            runOnUiThread {
                                if (countryCode in targetCountries) {
                                    callback.onSuccess()
                                } else {
                                    callback.onFailure()
                                }
                            }
                        } else {
                            runOnUiThread {
                                callback.onFailure()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking country", e)
                    runOnUiThread {
                        callback.onFailure()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in checkUserCountry", e)
            callback.onFailure()
        }
    }

    /**
     * Pings every ad server, waits for results, then connects to the chosen one before loading the
     * ad.
     */
    private fun connectToBestServer() {
        try {
            mainViewModel.testAllRealPing()
            waitForPingResults(object : AdPreparationCallback {
                override fun onSuccess() {
                    findMinValueAndIndex()
                }

                override fun onFailure(error: String?) {
                    proceedAfterAd()
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error in connectToBestServer", e)
            proceedAfterAd()
        }
    }

    private fun waitForPingResults(callback: AdPreparationCallback) {
        // The counter is local, so each call gets a fresh budget. The first check runs at once and
        // later checks run every HANDLER_DELAY_MS. With connectSplashTimeout 15, the 15th failed
        // check comes about 14 s after the first and reports a timeout.
        var handlerCounter = 0
        val maxCounter = FileManager.getInt("connectSplashTimeout", 15)
        val runnable = object : Runnable {
            override fun run() {
                if (isActivityDestroyed || isNeedToStop) {
                    callback.onFailure("Interrupted")
                    return
                }
                if (isAllConfigHasPing()) {
                    callback.onSuccess()
                } else {
                    handlerCounter++
                    if (handlerCounter >= maxCounter) {
                        callback.onFailure("Timeout waiting for ping results")
                    } else {
                        handler?.postDelayed(this, HANDLER_DELAY_MS)
                    }
                }
            }
        }
        // The handler stays null until onCreate's coroutine passes delay(500), and onDestroy sets
        // it null again. While it is null, nothing is posted and the callback is never called.
        handler?.post(runnable)
    }

    private fun findMinValueAndIndex() {
        try {
            val initialServerType = FileManager.getString("splash_server_type", FileManager.getString("server_type"))
            Log.d("myapp", "Ping list: $pingListArray")

            // The loop only looks for any entry that is not -1. Its body always returns on the
            // first such entry, so it runs at most once. If every entry is -1, the code falls
            // through to proceedAfterAd.
            if (pingListArray.isNotEmpty()) {
                for (ping in pingListArray) {
                    if (ping == -1) continue

                    val maxPing = FileManager.getInt("maxPing")
                    val connectType = FileManager.getString("connectType", "random")

                    // Filter valid pings within range
                    val validPings = pingListArray.mapIndexed { index, ping -> Pair(index, ping) }
                        .filter { (_, pingValue) -> pingValue >= 1 && pingValue <= maxPing }

                    if (validPings.isNotEmpty()) {
                        // Categorize pings by type
                        val categorizedPings = categorizePings(validPings)

                        // Determine priority order and select servers
                        val (selectedPings, _) = getPrioritizedPings(categorizedPings, initialServerType)

                        // Select ping based on connection type, set it and start connection
                        V2RayServiceManager.minPingNumber = selectPing(selectedPings, connectType)
                        connectRandom()
                    } else {
                        proceedAfterAd()
                    }
                    return
                }
                proceedAfterAd()
            } else {
                proceedAfterAd()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in findMinValueAndIndex", e)
            proceedAfterAd()
        }
    }

    private fun connectRandom() {
        if (V2RayServiceManager.minPingNumber != null) {
            // The first element of minPingNumber is a serversCache index. It is valid only while
            // the cache still holds the list the pings were collected for.
            mainStorage.encode("SELECTED_SERVER", mainViewModel.serversCache[V2RayServiceManager.minPingNumber!!.first].guid)
            V2RayServiceManager.startV2Ray(this,"splash")
            waitForVpnConnection(object : AdPreparationCallback {
                override fun onSuccess() {
                    loadAd()
                }

                override fun onFailure(error: String?) {
                    proceedAfterAd()
                }
            })
        } else {
            proceedAfterAd()
        }
    }

    /**
     * Succeeds after a fixed 2.5 s unless the activity was destroyed or a stop was requested. The
     * connection state is not checked here.
     */
    private fun waitForVpnConnection(callback: AdPreparationCallback) {
        handler?.postDelayed({
            if (isActivityDestroyed || isNeedToStop) {
                callback.onFailure("Interrupted")
            } else {
                callback.onSuccess()
            }
        }, 2500)
    }

    fun updateProgress(percent: Int) {
        runOnUiThread {
            try {
                binding.progressBar.progress = percent
            } catch (e: Exception) {
                Log.e(TAG, "Error updating progress", e)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // An ad click takes the user out of the activity, so the flow is left running.
        if (adClicked) return
        // When finishing, pending callbacks are told to stop. Any other stop, except a
        // configuration change, stops the VPN and closes the task.
        if (isFinishing) {
            isActivityDestroyed = true
        } else if (!isChangingConfigurations) {
            stopVPN(this)
            finishAffinity()
        }
    }

    fun stopVPN(context: Context) {
        Utils.stopVService(context)
    }

    override fun onDestroy() {
        // The flags are set first so that runnables already posted, which still run after the
        // handler is set to null, see shouldInterrupt().
        isActivityDestroyed = true
        isAdFlowInProgress = false
        isProcessingRequest.set(false)

        // Cancel all timers and jobs
        currentAdTimer?.cancel()
        initializationJob?.cancel()
        currentAdTimer = null
        handler = null

        try {
            networkReceiver?.let { unregisterReceiver(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering receiver", e)
        }

        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        isActivityDestroyed = true
        stopVPN(this)
        finishAffinity()
    }

    interface AdPreparationCallback {
        fun onSuccess()
        fun onFailure(error: String? = null)
    }

    // Reports once all tasks are done, with true only if every task succeeded
    class ServerLoadCompletionTracker(
        private val totalTasks: Int,
        private val onAllCompleted: (Boolean) -> Unit
    ) {
        private var completedTasks = 0
        private var successfulTasks = 0
        private val lock = Any()

        fun markCompleted(success: Boolean) {
            synchronized(lock) {
                completedTasks++
                if (success) successfulTasks++

                if (completedTasks >= totalTasks) {
                    // Fires once the count reaches totalTasks, and the flag is true only when
                    // every call reported success. With totalTasks 2, one success and one failure
                    // give onAllCompleted(false) on the second call. Because the test is ">=", any
                    // call after that fires the callback again. The callback runs while the lock
                    // is held.
                    onAllCompleted(successfulTasks == totalTasks)
                }
            }
        }
    }
}
