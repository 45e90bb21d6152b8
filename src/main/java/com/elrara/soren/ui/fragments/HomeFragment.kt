/*
 * Runs the main screen of a VPN client: the connect button starts a polling loop that waits until
 * every cached server has a ping result, then picks a server by category and connect type, stores
 * it as the selected server and restarts the service through MainActivity. An observer on the view
 * model's isRunning switches the button between connected and disconnected looks, and a second
 * observer shows the elapsed time. A rewarded-ad flow with a 20-second load timeout backs the
 * add-more-time button, and an optional interstitial can come before the final connect step. Much
 * of the state lives outside the fragment, in MainActivity fields (isConnecting, pingListArray,
 * progress dialogs) and FileManager keys, so calls go handlerLooper, findMinValueAndIndex,
 * processValidPings, connectRandom, and later showConnectedState, showEstablishConnectionDialog,
 * proceedForConnect.
 */
package com.elrara.soren.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.elrara.soren.AngApplication
import com.elrara.soren.R
import com.elrara.soren.databinding.FragmentMainBinding
import com.elrara.soren.service.V2RayServiceManager
import com.elrara.soren.ui.MainActivity
import com.elrara.soren.ui.dialogs.CustomDialogHelper
import com.elrara.soren.util.MessageUtil
import com.elrara.soren.util.MmkvManager
import com.elrara.soren.util.Utils
import com.elrara.soren.util.getter
import com.elrara.soren.utils.FileManager
import com.elrara.soren.utils.LocaleHandler
import com.tencent.mmkv.MMKV
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    /**
     * Used for the fragment's general log lines; the rewarded-ad code logs under its own tag
     * instead.
     */
    private val TAG = "myapp"
    /**
     * Lazy, so the MMKV instance is first obtained in connectRandom when the selected server's
     * guid is written.
     */
    private val mainStorage: MMKV by lazy { MmkvManager.mainStorageInit() }
    private var _binding: FragmentMainBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the !! throws if any code reads it
     * outside that window.
     */
    private val binding get() = _binding!!

    /**
     * Set by the timeout runnable; while true, showRewardedAd fails at once and a late ad load is
     * ignored. resetRewardedAdState clears it.
     */
    private var hasTimedOut = false
    private var rewardedAd: RewardedAd? = null
    /**
     * Guard so that only one rewarded load runs at a time; cleared on load, failure, timeout and
     * reset.
     */
    private var isLoadingAd = false
    private var localeHandler: LocaleHandler? = null
    private var interstitialAd: InterstitialAd? = null

    /**
     * Main-looper handler for the connect polling loop and the delayed step in proceedForConnect;
     * created in onCreate and removed in onDestroy.
     */
    private var handler: Handler? = null
    /**
     * Number of polling checks done in the current connect attempt; reset to 0 on give-up and on
     * cancel.
     */
    private var handlerCounter = 0
    /**
     * Time of the last back press that showed the exit toast, used for the two-press exit rule.
     */
    private var backPressedTime: Long = 0

    /**
     * Enabled from the start; onViewCreated registers it with viewLifecycleOwner, so it is removed
     * with the view.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleBackPress()
        }
    }

    /**
     * A press on any other pager page goes back to page 0. On page 0, a press within 2000 ms of
     * the stored time finishes the task affinity. For example, a press at 10000 shows the toast
     * and stores 10000; a press at 11500 gives 1500 < 2000 and exits; a press at 12500 instead
     * shows the toast again and stores 12500.
     */
    private fun handleBackPress() {
        val mainActivity = mainActivity!!
        val viewPager = mainActivity.binding.viewPager
        if (viewPager.currentItem != 0) {
            viewPager.setCurrentItem(0, true)
            return
        }

        val currentTime = System.currentTimeMillis()
        if (currentTime - backPressedTime < 2000) {
            mainActivity.finishAffinity()
        } else {
            backPressedTime = currentTime
            Toast.makeText(mainActivity, getString(R.string.back_pressed), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val HANDLER_DELAY_MS = 1000L
        /**
         * A var in the companion, so all instances share it and each onCreate overwrites it. With
         * the default 40 and a 1000 ms delay, handlerLooper checks 41 times, about 40 seconds in
         * all, before giving up.
         */
        private var MAX_HANDLER_COUNTER = 40
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to the main looper so delayed runnables can touch views on the UI thread.
        handler = Handler(Looper.getMainLooper())
        // Reads the polling limit from the "connectTimeout" key, falling back to 40.
        MAX_HANDLER_COUNTER = FileManager.getInt("connectTimeout", 40)
    }

    /**
     * Called when a fragment loads an associated view hierarchy with the inflate()
     * call.
     * @param inflater LayoutInflater - Object is used to inflate the fragment's view.
     * @param container ViewGroup? - The parent view that the fragment's UI will be
     * attached to.
     * @param savedInstanceState Bundle?
     * @return View
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMainBinding.inflate(inflater, container, false)
        // Runs after inflate because the listeners are set on binding views.
        setupClickListeners()

        return binding.root
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned,
     * but before any saved state has been restored into the view.
     * @param view View
     * @param savedInstanceState Bundle?
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed and
        // start again with a new view.
        setupViewModel()
        setupTimerObserver()
        setupUi()
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    /**
     * Called when the view previously created by onCreateView has been detached
     * from the fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the fragment does not hold the destroyed view; after this line
        // the binding getter throws.
        _binding = null
    }

    /**
     * Called when the fragment is being destroyed permanently.
     * Called after onDestroyView() and before onDetach().
     */
    override fun onDestroy() {
        super.onDestroy()
        // Removes any pending handlerLooper step and any pending proceedForConnect runnable.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        // Runs before the timeout fields are nulled, because cancelTimeout needs both to remove
        // the runnable.
        cancelTimeout()
        timeoutHandler = null
        timeoutRunnable = null
    }

    private fun setupUi() {
        // Any additional UI setup if needed
    }

    /**
     * Each guard returns without a dialog when the fragment is not attached or the activity is
     * finishing or destroyed.
     */
    private fun disconnectDialog() {
        if (!isAdded || isDetached) return
        val ctx = context ?: return
        val act = activity ?: return
        if (act.isFinishing || act.isDestroyed) return
        CustomDialogHelper.customDialog(
            getString(R.string.disconnect_ask),
            "",
            getString(R.string.disconnect_ask_yes),
            getString(R.string.disconnect_ask_no),
            { _, dialog ->
                AngApplication.analytics.logEvent("vpn_disconnect_manual", null)
                // Stops the service first, then switches the UI straight away instead of waiting
                // for the isRunning observer, then sends message 840 to the service.
                Utils.stopVService(mainActivity!!)
                handleConnectionUI("disconnect")
                MessageUtil.sendMsg2Service(requireContext(), 840, "")
                dialog.dismiss()
            },
            { _, dialog -> dialog.dismiss() },
            ctx,
            true,
            false
        )
    }
    /**
     * Clears every piece of rewarded-ad state. Nulling adLoadCallback makes any load still in
     * flight fail the identity checks in its callback, so its result is ignored, and the pending
     * onAdLoaded action is dropped.
     */
    private fun resetRewardedAdState() {
        rewardedAd = null
        hasTimedOut = false
        isLoadingAd = false
        timeoutRunnable?.let { runnable ->
            timeoutHandler?.removeCallbacks(runnable)
        }
        timeoutRunnable = null
        timeoutHandler = null
        adLoadCallback = null
        pendingOnAdLoaded = null
    }

    /**
     * When the fragment is not attached or the activity is finishing, it returns before dismissing
     * the progress dialog or resetting state.
     */
    fun failedToLoadRewardedDialog() {
        if (!isAdded || isDetached) return
        val ctx = context ?: return
        val act = activity ?: return
        if (act.isFinishing || act.isDestroyed) return
        CustomDialogHelper.customDialog(
            getString(R.string.failed_to_load_ad),
            getString(R.string.failed_to_load_ad_desc),
            getString(R.string.ok),
            "",
            { _, dialog -> dialog.dismiss() },
            { _, dialog -> dialog.dismiss() },
            ctx,
            false
        )
        // The progress dialog may have been shown by the button click or by showRewardedAd;
        // dismissing it here covers each failure path that calls this method.
        mainActivity!!.rewardedProgress?.dismiss()

        AngApplication.analytics.logEvent("ad_reward_failed", null)
        // The reset also clears hasTimedOut, so the next click after a timeout starts a fresh
        // load.
        resetRewardedAdState()

    }

    private fun earnedRewardDialog() {
        if (!isAdded || isDetached) return
        val ctx = context ?: return
        val act = activity ?: return
        if (act.isFinishing || act.isDestroyed) return
        CustomDialogHelper.customDialog(
            getString(R.string.earned_reward),
            getString(R.string.earned_reward_desc),
            getString(R.string.thanks),
            "",
            { _, dialog -> dialog.dismiss() },
            { _, dialog -> dialog.dismiss() },
            ctx,
            false
        )
    }

    /**
     * For example, a click while a load runs stores its action and returns. When that load's
     * onAdLoaded arrives, it runs the stored action once.
     */
    private fun loadRewardedAd(onAdLoaded: (() -> Unit)? = null) {
        // Only one load runs at a time. A second request while one is in flight keeps its
        // onAdLoaded callback, which runs when that load succeeds.
        if (onAdLoaded != null) pendingOnAdLoaded = onAdLoaded
        if (isLoadingAd) {
            Log.d("Rewarded", "Already loading ad, skipping...")
            return
        }
        // The flags are set before the request is built, so a second call arriving during this
        // load takes the early return above.
        isLoadingAd = true
        hasTimedOut = false
        rewardedAd = null

        val adRequest = AdRequest.Builder().build()
        // The timer starts before RewardedAd.load, so the 20 seconds cover the whole load.
        startTimeout()
        // A new callback object for each load. Comparing adLoadCallback with this tells the
        // current load apart from earlier ones.
        adLoadCallback = object : RewardedAdLoadCallback() {

            override fun onAdLoaded(ad: RewardedAd) {

                // If timeout already triggered → ignore this ad. The timeout's failure dialog resets
                // hasTimedOut and drops this callback from adLoadCallback.
                if (hasTimedOut || adLoadCallback !== this) {
                    Log.e("Rewarded", "Loaded AFTER timeout -> ignored")
                    isLoadingAd = false
                    return
                }
                cancelTimeout()
                rewardedAd = ad
                isLoadingAd = false

                Log.d("Rewarded", "Ad Loaded")

                // The action is read and cleared before it runs, so a load started from inside it
                // cannot run the same action again.
                val action = pendingOnAdLoaded
                pendingOnAdLoaded = null
                action?.invoke()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {

                // Only the current load that has not timed out reports the failure; otherwise the
                // timeout has already shown the dialog.
                if (!hasTimedOut && adLoadCallback === this) {
                    failedToLoadRewardedDialog()
                    // failedToLoadRewardedDialog has already reset the state, so timeoutHandler is
                    // null here and this call does nothing. The reset has already removed the
                    // runnable.
                    cancelTimeout()
                    Log.e("Rewarded", "Failed to load: $error")
                }

                rewardedAd = null
                isLoadingAd = false
            }
        }
        // The ad unit id comes from the "rewardToken" key, with a built-in default when the key is
        // missing.
        RewardedAd.load(
            mainActivity!!,
            FileManager.getString("rewardToken", "ca-app-pub-3940256099942544/5224354917"),
            adRequest,
            adLoadCallback!!
        )
    }

    /**
     * Callback of the current load; null when no load is current.
     */
    private var adLoadCallback: RewardedAdLoadCallback? = null
    /**
     * Action to run once the current load succeeds; stored by loadRewardedAd and cleared on
     * success or reset.
     */
    private var pendingOnAdLoaded: (() -> Unit)? = null

    /**
     * Both fields are set together in startTimeout and cleared together in resetRewardedAdState
     * and onDestroy.
     */
    private var timeoutHandler: Handler? = null
    private var timeoutRunnable: Runnable? = null

    /**
     * Each call makes a new handler and runnable and replaces the references to the old ones. When
     * the runnable fires, it marks the timeout and drops any ad. The failure dialog it then shows
     * resets all rewarded state, including hasTimedOut.
     */
    private fun startTimeout() {
        timeoutHandler = Handler(Looper.getMainLooper())

        timeoutRunnable = Runnable {
            // TIMEOUT REACHED
            hasTimedOut = true
            rewardedAd = null
            isLoadingAd = false
            mainActivity!!.rewardedProgress?.dismiss()
            failedToLoadRewardedDialog()
        }

        // The load timeout is 20000 ms.
        timeoutHandler?.postDelayed(timeoutRunnable!!, 20000L)
    }

    /**
     * If timeoutHandler is null, the safe call skips the whole call, argument included, so the !!
     * on timeoutRunnable is not evaluated.
     */
    private fun cancelTimeout() {
        timeoutHandler?.removeCallbacks(timeoutRunnable!!)
    }


    /**
     * There are three cases. After a timeout it reports failure; with a loaded ad it shows it;
     * otherwise it starts or joins a load and shows the ad once loading succeeds.
     */
    private fun showRewardedAd() {
        if (hasTimedOut) {
            mainActivity!!.rewardedProgress?.dismiss()
            failedToLoadRewardedDialog()
            return
        }
        val ad = rewardedAd
        if (ad != null) {
            showLoadedAd(ad)
        } else {
            mainActivity!!.rewardedProgress?.show(getString(R.string.loading_ads), listOf())
            loadRewardedAd {
                // Runs on the UI thread; if the activity has gone, mainActivity is null and
                // nothing runs.
                mainActivity?.runOnUiThread {
                    rewardedAd?.let { showLoadedAd(it) }
                        ?: run {
                            mainActivity!!.rewardedProgress?.dismiss()
                            failedToLoadRewardedDialog()
                        }
                }
            }
        }
    }

    private fun showLoadedAd(ad: RewardedAd) {
        // Stops the load timer so the failure dialog cannot appear over an ad that is already
        // showing.
        cancelTimeout()
        // The reward lambda runs when the user earns the reward, which leads to
        // handleRewardEarned.
        ad.show(mainActivity!!) {
            handleRewardEarned()
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e("Rewarded", "Failed to show: $adError")
                mainActivity!!.rewardedProgress?.dismiss()
                failedToLoadRewardedDialog()
                rewardedAd = null
            }

            // Preloads the next ad with no onAdLoaded action, so it is only stored in rewardedAd
            // for the next click.
            override fun onAdDismissedFullScreenContent() {
                // Ad dismissed — load the next one
                mainActivity?.rewardedProgress?.dismiss()
                rewardedAd = null
                loadRewardedAd()
            }

            override fun onAdClicked() { }
            override fun onAdImpression() { }
            override fun onAdShowedFullScreenContent() { }
        }
    }

    /**
     * Resets all rewarded state, then hides and disables the button and changes its text.
     * showDisconnectedState restores visibility, enabled state and text.
     */
    private fun handleRewardEarned() {
        earnedRewardDialog()
        AngApplication.analytics.logEvent("ad_reward_success", null)
        resetRewardedAdState()
        binding.btnAddMoreTime.visibility = View.GONE
        mainActivity!!.rewardedProgress?.dismiss()
        binding.btnAddMoreTime.isEnabled = false
        binding.btnAddMoreTime.text = getString(R.string.speed_boosted)
    }

    private fun setupClickListeners() {
        // Created here because it needs a Context; it stays null if the fragment has none at this
        // point.
        localeHandler = context?.let { LocaleHandler(it) }
        binding.btnConnect.setOnClickListener { handleConnectButtonClick() }
        binding.imgMenu.setOnClickListener { view -> showPopupMenu(view) }
        binding.btnAddMoreTime.setOnClickListener {
            AngApplication.analytics.logEvent("ad_reward_clicked", null)
            // The progress dialog shows at once; each path in showRewardedAd later dismisses it,
            // on success or failure.
            mainActivity!!.rewardedProgress?.show(getString(R.string.loading_ads), listOf())
            showRewardedAd()
        }
    }

    /**
     * Returns true from the listener for handled items and false for any other id.
     */
    private fun showPopupMenu(view: View) {
        val popupMenu = PopupMenu(mainActivity!!, view)
        popupMenu.menuInflater.inflate(R.menu.main_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_language -> localeHandler?.showLanguageSelectionDialog(requireActivity())
                R.id.nav_share -> {
                    showShareDialog()
                    AngApplication.analytics.logEvent("menu_share_clicked", null)
                }
                R.id.nav_rate -> {
                    rateApp()
                    AngApplication.analytics.logEvent("menu_rate_clicked", null)
                }
                R.id.nav_contact -> {
                    // The contact address comes from the "email" key, with a built-in default.
                    val email = FileManager.getString("email", "contact@mail.example")
                    sendEmail(email)
                    AngApplication.analytics.logEvent("menu_email_clicked", null)
                }
                R.id.nav_about -> showAboutDialog()
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        popupMenu.show()
    }

    /**
     * Branches in priority order: a click while connecting cancels the attempt; a set
     * isSecondAdLoaded flag shows that ad instead; a running service asks to disconnect; otherwise
     * a connect attempt starts.
     */
    private fun handleConnectButtonClick() {
        if (mainActivity!!.isConnecting) {
            cancelConnection()
            return
        }

        if (FileManager.getBoolean("isSecondAdLoaded", false)) {
            mainActivity?.showSecondAd()
            // Clears the flag after showing, so the next click goes on to the normal connect path.
            FileManager.set("isSecondAdLoaded", false)
            return
        }
        val isConnected = mainActivity?.mainViewModel?.isRunning?.value == true
        if (isConnected) disconnectDialog()
        else {
            val mode = mainActivity?.settingsStorage?.decodeString("pref_mode") ?: "VPN"
            if (mode == "VPN") connectUiChange() else {
                connectUiChange()
            }
        }
    }

    /**
     * For example, 3725 seconds give 01:02:05. Hours do not wrap: 90000 gives 25:00:00.
     */
    private fun secondsToTime(totalSeconds: Int): String {
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600
        // Locale.US keeps the digits ASCII whatever language the app uses.
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }

    fun connectUiChange() {
        // Must be set before handlerLooper, which returns at once when isConnecting is false.
        mainActivity!!.isConnecting = true
        handleConnectionUI("connecting")
        handlerLooper()
    }

    /**
     * Ends a connect attempt that is still running: it sends message 72 to the test service, drops
     * every pending handler runnable, proceedForConnect included, and resets the counter before
     * stopping the service and the UI.
     */
    private fun cancelConnection() {
        MessageUtil.sendMsg2TestService(mainActivity!!, 72, "")
        handler?.removeCallbacksAndMessages(null)
        handlerCounter = 0
        mainActivity!!.isConnecting = false
        Utils.stopVService(requireContext())
        mainActivity?.progressDialogConnect?.dismiss()
        handleConnectionUI("disconnect")
    }

    /**
     * The observer is bound to the view lifecycle; startListenBroadcast is called on each view
     * creation.
     */
    private fun setupViewModel() {
        mainActivity?.mainViewModel?.isRunning?.observe(viewLifecycleOwner) { running ->
            connectObserve(running)
        }
        mainActivity?.mainViewModel?.startListenBroadcast()
    }

    private fun connectObserve(isRunning: Boolean) {
        // Rereads the LiveData's current value; the real-ping test runs only when both it and the
        // delivered value are true.
        val isActuallyRunning = mainActivity?.mainViewModel?.isRunning?.value == true
        if (isRunning) {
            if (isActuallyRunning) mainActivity?.mainViewModel?.testCurrentServerRealPing()
            mainActivity!!.isConnecting = false
            handleConnectionUI("connect")
        } else {
            mainActivity!!.isConnecting = false
            handleConnectionUI("disconnect")
        }
    }

    /**
     * Called once every server has a ping result. An all -1 list, or an empty one, since all on an
     * empty list is true, shows the error dialog. Otherwise valid means 1..maxPing. For example,
     * with [120, -1, 0, 450] and maxPing 300, valid is [(0,120)], invalid is [(1,-1)], and entries
     * 0 and 450 are in neither list.
     */
    private fun findMinValueAndIndex() {
        val activeServerType = FileManager.getString("server_type", "normal")
        Log.d(TAG, "Ping list: ${mainActivity?.pingListArray}")
        if (mainActivity?.pingListArray?.all { it == -1 } == true) {
            showConnectionErrorDialog()
            return
        }

        val maxAllowedPing = FileManager.getInt("maxPing")
        val connectType = FileManager.getString("connectType", "random")

        val validPings = mainActivity?.pingListArray?.mapIndexed { index, ping -> Pair(index, ping) }
            ?.filter { it.second in 1..maxAllowedPing } ?: emptyList()

        val invalidPings = mainActivity?.pingListArray?.mapIndexed { index, ping -> Pair(index, ping) }
            ?.filter { it.second == -1 } ?: emptyList()

        checkInvalidConfigs(invalidPings)

        if (validPings.isNotEmpty()) {
            processValidPings(validPings, activeServerType, connectType)
        } else {
            // With no valid ping this only dismisses the two progress dialogs.
            showNoConnectionAvailable()
        }
    }

    /**
     * Runs only when the "isCheckConfigs" flag is set. The work runs on the IO dispatcher inside
     * lifecycleScope, so it is cancelled with the fragment. Exceptions are logged and not
     * rethrown.
     */
    private fun checkInvalidConfigs(invalidPings: List<Pair<Int, Int>>) {
        if (!FileManager.getBoolean("isCheckConfigs", false)) return

        val urls = listOf(
            getter.v2ray("eaYfpxINqORrYZ2MHHjlkWsTcDIi6BguR3yx0EfJQpUthoOD3Fvd6jrCHP82XTYE", "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7="),
            getter.v2ray("eaYfpxINqORrYZ2MHHjlkR2sLpRoZuEMaBQ+1hAzdXo3I2WminW95vVHZWBTvVRm", "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7="),
            getter.v2ray("UKJDUjo78snGEW/I9abuWQiaUS7y7nl/zwtO2MBLlyw=", "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7=")
        )

        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    CheckInvalidConfigs(invalidPings, this@HomeFragment, urls).execute()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking invalid configs", e)
            }
        }
    }
    /**
     * Groups the valid pings by server category, takes the preferred non-empty group, picks one
     * entry and stores it in V2RayServiceManager.minPingNumber, which connectRandom reads.
     */
    private fun processValidPings(
        validPings: List<Pair<Int, Int>>,
        activeServerType: String,
        connectType: String
    ) {
        val categorizedPings = categorizePings(validPings)
        val (pingSource, selectedType) = getPrioritizedPings(categorizedPings, activeServerType)

        if (selectedType == "tunnel") {
            // Choosing the tunnel group overwrites the "timer" key with the "tunnelTimer" value.
            FileManager.set("timer", FileManager.getInt("tunnelTimer"))
        }

        V2RayServiceManager.minPingNumber = selectPing(pingSource, connectType)

        connectRandom(selectedType)
    }


    /**
     * Sorts by case-insensitive markers in each server's remarks. A server can fall in several
     * lists: "P-V-1" goes to plus and vip. normal takes only remarks with none of the four
     * markers, including a missing cache entry, which gives "".
     */
    private fun categorizePings(validPings: List<Pair<Int, Int>>): Map<String, List<Pair<Int, Int>>> {
        val normalPings = validPings.filter { (index, _) ->
            val serverName = mainActivity?.mainViewModel?.serversCache?.get(index)?.config?.remarks ?: ""
            !(serverName.contains("P-", true) ||
                    serverName.contains("V-", true) ||
                    serverName.contains("@-", true) ||
                    serverName.contains("T-", true))
        }

        val plusPings = validPings.filter { (index, _) ->
            val serverName = mainActivity?.mainViewModel?.serversCache?.get(index)?.config?.remarks ?: ""
            serverName.contains("P-", true)
        }

        val vipPings = validPings.filter { (index, _) ->
            val serverName = mainActivity?.mainViewModel?.serversCache?.get(index)?.config?.remarks ?: ""
            serverName.contains("V-", true)
        }

        val publicPings = validPings.filter { (index, _) ->
            val serverName = mainActivity?.mainViewModel?.serversCache?.get(index)?.config?.remarks ?: ""
            serverName.contains("@-", true)
        }

        val tunnelPings = validPings.filter { (index, _) ->
            val serverName = mainActivity?.mainViewModel?.serversCache?.get(index)?.config?.remarks ?: ""
            serverName.contains("T-", true)
        }

        return mapOf(
            "normal" to normalPings,
            "plus" to plusPings,
            "vip" to vipPings,
            "public" to publicPings,
            "tunnel" to tunnelPings
        )
    }

    /**
     * Each server type has its own order of fallback categories; an unknown type uses the same
     * order as normal.
     */
    private fun getPrioritizedPings(
        pingCategories: Map<String, List<Pair<Int, Int>>>,
        activeServerType: String
    ): Pair<List<Pair<Int, Int>>, String> {
        Log.d(TAG, activeServerType)
        return when (activeServerType) {
            "plus" -> getPingWithFallback(
                pingCategories,
                listOf("plus", "normal", "vip", "public", "tunnel")
            )

            "vip" -> getPingWithFallback(pingCategories, listOf("vip", "plus", "normal", "public","tunnel"))
            "normal" -> getPingWithFallback(pingCategories, listOf("normal", "plus","vip", "public","tunnel"))
            "public" -> getPingWithFallback(pingCategories, listOf("public", "normal", "plus", "vip", "tunnel"))
            "tunnel" -> getPingWithFallback(pingCategories, listOf("tunnel", "normal", "plus", "vip", "public"))

            else -> getPingWithFallback(pingCategories, listOf("normal", "plus", "vip", "public", "tunnel"))
        }
    }

    /**
     * Returns the first non-empty category in order, with its name. With the non-empty input from
     * processValidPings, some category is always non-empty, because normal takes every ping
     * without a marker. The flatten branch is reached only when all lists are empty.
     */
    private fun getPingWithFallback(
        pingCategories: Map<String, List<Pair<Int, Int>>>,
        priorityOrder: List<String>
    ): Pair<List<Pair<Int, Int>>, String> {
        for (type in priorityOrder) {
            pingCategories[type]?.takeIf { it.isNotEmpty() }?.let {
                return Pair(it, type)
            }
        }
        return Pair(pingCategories.values.flatten(), "fallback")
    }

    /**
     * "random" picks any entry; any other value picks the lowest ping. For example,
     * [(2,80),(5,40)] gives (5,40).
     */
    private fun selectPing(pingSource: List<Pair<Int, Int>>, connectType: String): Pair<Int, Int> {
        return if (connectType == "random") pingSource.random()
        else pingSource.minByOrNull { it.second } ?: pingSource.random()
    }

    /**
     * For example, with timeActivate 3, appOpenCount 4 gives 3 >= 3, true, and appOpenCount 3
     * gives false. Any exception while reading returns false.
     */
    private fun shouldShowAd(): Boolean {
        return try {
            val timeActivate = FileManager.getInt("timeForActivateAds")
            val appOpenCount = FileManager.getInt("appOpenCount")
            (appOpenCount - 1) >= timeActivate
        } catch (e: Exception) {
            Log.e(TAG, "Error checking shouldShowAd", e)
            false
        }
    }

    private fun showConnectionErrorDialog() {
        if (!isAdded || isDetached) return
        val ctx = context ?: return
        val act = activity ?: return
        if (act.isFinishing || act.isDestroyed) return
        // Clears isConnecting so a later click starts a new attempt instead of cancelling.
        mainActivity!!.isConnecting = false
        mainActivity?.progressDialogConnect?.let { dialog ->
            try {
                dialog.dialog?.let { d ->
                    if (d.isShowing) d.dismiss()
                }
            } catch (_: Exception) {}
        }
        AngApplication.analytics.logEvent("vpn_failed", null)
        handleConnectionUI("disconnect")
        // Set after handleConnectionUI, because showDisconnectedState writes the not-connected
        // label.
        binding.lblConnect.text = getString(R.string.try_again)
        CustomDialogHelper.customDialog(
            getString(R.string.failed_to_connect),
            getString(R.string.connection_error_try_again),
            getString(R.string.ok),
            getString(R.string.reload_servers),
            { _, dialog -> dialog.dismiss() },
            { _, dialog -> dialog.dismiss(); restartApp() },
            ctx, true
        )
    }

    /**
     * Relaunches the app's launch activity in a new, cleared task with the extra restart=true,
     * then finishes this activity.
     */
    fun restartApp() {
        val packageManager = mainActivity!!.packageManager
        val intent = packageManager.getLaunchIntentForPackage(mainActivity!!.packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent?.putExtra("restart", true)
        mainActivity!!.startActivity(intent)
        mainActivity!!.finish()
    }

    private fun showNoConnectionAvailable() {
        mainActivity?.progressDialog?.dismiss()
        mainActivity?.progressDialogConnect?.dismiss()
    }

    /**
     * Does nothing beyond the disconnect UI unless the activity is resumed and a server was
     * chosen. Otherwise it stores the chosen server's guid as SELECTED_SERVER, restarts the
     * service and saves its name under "activeConfig", which showConnectedState reads.
     */
    private fun connectRandom(configType: String) {
        if (mainActivity?.resumed != true || V2RayServiceManager.minPingNumber == null) {
            handleConnectionUI("disconnect")
            return
        }
        val minPingIndex = V2RayServiceManager.minPingNumber!!.first

        mainStorage.encode("SELECTED_SERVER", mainActivity!!.mainViewModel.serversCache[minPingIndex].guid)
        mainActivity!!.restartV2Ray()

        val selectedName = mainActivity!!.mainViewModel.serversCache[minPingIndex].config.remarks
        mainActivity!!.currentConfigName.postValue(selectedName)
        FileManager.set("activeConfig", selectedName)

        val data = Bundle().apply {
            putString("server", selectedName)
            putString("type", configType)
        }
        // The analytics event name depends on the "banner" key; both events carry the server name
        // and category.
        if (FileManager.getString("banner") == "mddd")
            AngApplication.analytics.logEvent("vpn_connected_modded", data)
        else
            AngApplication.analytics.logEvent("vpn_connected", data)
        updateUI(selectedName)
    }

    private fun updateUI(configName: String) {
        binding.lblName.text = configName
    }

    /**
     * Any other mode string leaves the UI as it is.
     */
    private fun handleConnectionUI(mode: String) {
        when (mode) {
            "connect" -> showConnectedState()
            "disconnect" -> showDisconnectedState()
            "connecting" -> showConnectingState()
        }
    }

    /**
     * When isSecondAdLoaded is false, it paints the connected state and goes on to
     * showEstablishConnectionDialog; the add-time button shows only with the "isRewardedAd" flag.
     * When the flag is set, only the two timer labels swap.
     */
    private fun showConnectedState() {
        if (!FileManager.getBoolean("isSecondAdLoaded", false)) {
            if (FileManager.getBoolean("isSplashAd", false)) {
                // With "isSplashAd" set, the "lang" counter goes up by one on each connected state
                // shown.
                FileManager.set("lang", FileManager.getInt("lang") + 1)
            }
            binding.btnConnect.setShadowColor(ContextCompat.getColor(requireContext(), R.color.colorGreen))
            binding.lblConnect.text = getString(R.string.connected)
            binding.btnConnect.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorGreen))
            val savedName = FileManager.getString("activeConfig", "")
            binding.lblName.visibility = View.VISIBLE
            binding.lblName.text = savedName
            showEstablishConnectionDialog()
            if (FileManager.getBoolean("isRewardedAd"))
                binding.btnAddMoreTime.visibility = View.VISIBLE
        } else {
            binding.lblTime.visibility = View.GONE
            binding.lblTimerFake.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the pager and shows the progress dialog with three messages while the rippling button
     * waits.
     */
    private fun showConnectingState() {
        binding.content.startRippleAnimation()
        mainActivity!!.binding.viewPager.visibility = View.INVISIBLE
        mainActivity!!.progressDialogConnect?.show(
            getString(R.string.connecting), listOf(
                getString(R.string.connecting_1),
                getString(R.string.connecting_2),
                getString(R.string.connecting_3)
            )
        )
        mainActivity?.mainViewModel?.testAllRealPing()
        // The second ping test uses a new main-looper Handler, not the fragment's handler, so
        // onDestroy and cancelConnection do not remove it.
        Handler(Looper.getMainLooper()).postDelayed({
            mainActivity?.mainViewModel?.testAllRealPing()
        }, 300)
        binding.progressConnect.visibility = View.VISIBLE
        binding.lblConnect.text = getString(R.string.connecting)
        binding.btnConnect.setShadowColor(ContextCompat.getColor(requireContext(), R.color.mainColor))
    }

    /**
     * Resets every view the other states change; it also re-enables the add-time button and
     * restores the text that handleRewardEarned changed.
     */
    private fun showDisconnectedState() {
        mainActivity!!.binding.viewPager.visibility = View.VISIBLE
        binding.lblTime.visibility = View.VISIBLE
        binding.lblTimerFake.visibility = View.GONE
        binding.lblTime.text = getString(R.string.zero_timer)
        binding.content.stopRippleAnimation()
        binding.progressConnect.visibility = View.GONE
        binding.btnConnect.setShadowColor(ContextCompat.getColor(requireContext(), R.color.colorRed))
        binding.lblName.text = ""
        binding.lblConnect.text = getString(R.string.not_connected)
        binding.btnConnect.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorRed))
        binding.btnAddMoreTime.visibility = View.GONE
        binding.lblName.visibility = View.GONE
        mainActivity!!.progressDialogConnect?.dismiss()
        binding.btnAddMoreTime.isEnabled = true
        binding.btnAddMoreTime.text = getString(R.string.add_more_time)
    }

    /**
     * Checks every HANDLER_DELAY_MS until all servers have pings or the limit is reached. Clearing
     * isConnecting, as cancelConnection does, stops the loop at its next step.
     */
    private fun handlerLooper() {
        if (!mainActivity!!.isConnecting) return
        if (isAllConfigHasPing()) {
            mainActivity!!.isConnecting = false
            findMinValueAndIndex()
        } else {
            // Post-increment compares the old value: with a limit of 40, counts 0 to 39 schedule
            // another step, and the check at 40 gives up.
            if (handlerCounter++ >= MAX_HANDLER_COUNTER) {
                handlerCounter = 0
                mainActivity!!.isConnecting = false
                binding.progressConnect.visibility = View.GONE
                showConnectionErrorDialog()
                mainActivity?.progressDialog?.dismiss()
                mainActivity?.progressDialogConnect?.dismiss()
                handleConnectionUI("disconnect")
            } else {
                handler?.postDelayed({ handlerLooper() }, HANDLER_DELAY_MS)
            }
        }
    }

    /**
     * Reloads the server list and rebuilds pingListArray from each server's stored test result,
     * using 0 when there is no result. It returns false at the first server whose delay text is
     * null, empty or "null", so the array is complete only when it returns true. An empty cache
     * returns true with an empty array.
     */
    private fun isAllConfigHasPing(): Boolean {
        mainActivity?.mainViewModel?.reloadServerList()
        mainActivity?.pingListArray?.clear()
        for (i in 0 until (mainActivity?.mainViewModel?.serversCache?.size ?: 0)) {
            val guid = mainActivity?.mainViewModel?.serversCache?.get(i)?.guid
            val aff = MmkvManager.decodeServerAffiliationInfo(guid!!)
            val pingString = aff?.testDelayString
            mainActivity?.pingListArray?.add(i, aff?.testDelayMillis?.toInt() ?: 0)
            if (pingString.isNullOrEmpty() || pingString == "null") return false
        }
        return true
    }

    /**
     * The ad unit id comes from the "acToken" key. Each outcome handled here and in
     * showInterstitial ends in onDone, so the connect step goes on whether or not an ad appears.
     */
    private fun loadInterstitialAd(onDone: () -> Unit) {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            mainActivity!!,
            FileManager.getString("acToken", ""),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    showInterstitial(onDone)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                    onDone()
                }
            })
    }

    private fun showInterstitial(onDone: () -> Unit) {
        val activity = activity ?: run {
            onDone()
            return
        }
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                onDone()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
                onDone()
            }
        }

        // show() returns Unit, so the elvis branch runs only when interstitialAd is null.
        interstitialAd?.show(activity) ?: onDone()
    }

    /**
     * If the fragment is detached or the activity finishing when the ad dialog would show, it
     * returns without calling proceedForConnect.
     */
    private fun showEstablishConnectionDialog() {
        val isAcAdEnabled = FileManager.getBoolean("isAcAd", false)
        if (isAcAdEnabled && shouldShowAd()) {
            if (!isAdded || isDetached) return
            val ctx = context ?: return
            val act = activity ?: return
            if (act.isFinishing || act.isDestroyed) return
            CustomDialogHelper.customDialog(
                getString(R.string.best_server_found),
                getString(R.string.click_to_establish),
                getString(R.string.establish_connection),
                "",
                { _, dialog ->
                    dialog.dismiss()

                    loadInterstitialAd { proceedForConnect() }
                },
                { _, dialog -> dialog.dismiss() },
                ctx,
                false,
                false
            )
        } else {
            proceedForConnect()
        }
    }

    internal fun proceedForConnect() {
        // Runs 1000 ms later on the fragment's handler, which onDestroy clears, so it never runs
        // on a destroyed fragment.
        handler?.postDelayed({
            mainActivity!!.showConnectMessage()
            // Sends message 84 to the service.
            MessageUtil.sendMsg2Service(requireContext(), 84, "")
            binding.progressConnect.visibility = View.GONE
            // Restores the pager that showConnectingState hid, once the connect dialog is
            // dismissed.
            if (mainActivity != null && mainActivity?.progressDialogConnect != null) {
                mainActivity?.progressDialogConnect?.dismiss()
                mainActivity!!.binding.viewPager.visibility = View.VISIBLE
            }
        }, 1000)
    }

    /**
     * The shared text is a Play Store link built from the app's package name.
     */
    private fun showShareDialog() {
        if (!isAdded || isDetached) return
        val ctx = context ?: return
        val act = activity ?: return
        if (act.isFinishing || act.isDestroyed) return
        CustomDialogHelper.customDialog(
            getString(R.string.share_app),
            getString(R.string.share_desc),
            getString(R.string.share_button),
            "",
            { _, dialog ->
                shareText("https://play.google.com/store/apps/details?id=${ctx.packageName}&hl=en")
                dialog.dismiss()
            }, { _, dialog -> dialog.dismiss() }, ctx, false, true
        )
    }

    private fun showAboutDialog() {
        if (!isAdded || isDetached) return
        val ctx = context ?: return
        val act = activity ?: return
        if (act.isFinishing || act.isDestroyed) return
        CustomDialogHelper.customDialog(
            getString(R.string.about),
            getString(R.string.info_desc),
            getString(R.string.close),
            "",
            { _, dialog -> dialog.dismiss() },
            { _, dialog -> dialog.dismiss() },
            ctx,
            false,
            true
        )
    }

    /**
     * Tries the market URI first, with FLAG_ACTIVITY_NO_HISTORY; if no app handles it, it opens
     * the https Play Store page.
     */
    private fun rateApp() {
        val appPackageName = context?.packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$appPackageName".toUri()).apply { addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY) })
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$appPackageName".toUri()))
        }
    }

    /**
     * Opens a chooser for a mailto intent; any failure to start it is logged.
     */
    private fun sendEmail(to: String) {
        try {
            val intent = Intent(Intent.ACTION_SENDTO).apply { data = "mailto:$to".toUri() }
            startActivity(Intent.createChooser(intent, "Send Email"))
        } catch (e: Exception) {
            Log.e(TAG, "Error sending email", e)
        }
    }

    private fun shareText(text: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing text", e)
        }
    }

    /**
     * Elapsed seconds from the view model are formatted only while the service is running;
     * otherwise the label keeps its last text.
     */
    private fun setupTimerObserver() {
        mainActivity?.mainViewModel?.timerResultAction?.observe(viewLifecycleOwner) { timerResult ->
            if (mainActivity?.mainViewModel?.isRunning?.value == true) {
                binding.lblTime.text = secondsToTime(timerResult)
            }
        }
    }

    /**
     * Null when the fragment is detached or the host is not MainActivity. Callers that use
     * mainActivity!! need an attached MainActivity.
     */
    internal val mainActivity: MainActivity?
        get() = activity as? MainActivity
}
