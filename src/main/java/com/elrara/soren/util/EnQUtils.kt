/*
 * Maps each step of the splash flow to a small helper object: dialog button actions, the Firebase
 * reply and failure, HTTP callbacks, ad timers and ad callbacks, the update and maintenance
 * dialogs, and config-import callbacks. Each default method only builds its helper, and the
 * run-style ones run it at once on the caller's thread. Mutable flags pass between timers and ad
 * callbacks as Ref.BooleanRef cells, so both sides read and write the same value.
 */
package com.elrara.soren.util

import android.os.CountDownTimer
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.elrara.soren.model.UpdateData
import com.elrara.soren.ui.AdServerSetupCallback
import com.elrara.soren.ui.AdServerStartCallback
import com.elrara.soren.ui.AgreementAgreedAction
import com.elrara.soren.ui.AgreementDeclinedAction
import com.elrara.soren.ui.BatchConfigImporter
import com.elrara.soren.ui.CustomConfigsCallback
import com.elrara.soren.ui.ErrorSaveAndRunRequests
import com.elrara.soren.ui.FirstAdFullScreenCallback
import com.elrara.soren.ui.FirstAdTimer
import com.elrara.soren.ui.InternetCheckCallback
import com.elrara.soren.ui.LoadServersCallbackFirst
import com.elrara.soren.ui.LoadServersCallbackSecond
import com.elrara.soren.ui.MaintenanceDialogTask
import com.elrara.soren.ui.ResetProcessingAndShowRetry
import com.elrara.soren.ui.SecondAdLoadedHandler
import com.elrara.soren.ui.SecondAdTimer
import com.elrara.soren.ui.SplashActivity
import com.elrara.soren.ui.SplashActivity.AdPreparationCallback
import com.elrara.soren.ui.SplashActivity.ServerLoadCompletionTracker
import com.elrara.soren.ui.SplashRequestCallback
import com.elrara.soren.ui.UpdateDialogTask
import com.elrara.soren.ui.VpnPermissionCancelAction
import com.elrara.soren.ui.VpnPermissionOkAction
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import kotlin.jvm.internal.Ref
import okhttp3.Callback
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Joins SplashActivity's steps to the helper classes that do their work.
 */
interface EnQUtils {
    /**
     * Each dialog action is a function of the clicked view and its dialog, so a builder can bind
     * it directly to a button.
     */
    fun onVpnAllowed(activity: SplashActivity): (View, AlertDialog) -> Unit = VpnPermissionOkAction(activity)

    fun onVpnExit(activity: SplashActivity): (View, AlertDialog) -> Unit = VpnPermissionCancelAction(activity)

    fun onAgreementAccepted(activity: SplashActivity): (View, AlertDialog) -> Unit = AgreementAgreedAction(activity)

    fun onAgreementExit(activity: SplashActivity): (View, AlertDialog) -> Unit = AgreementDeclinedAction(activity)

    /**
     * Runs at once on the calling thread with the received JSON.
     */
    fun handleFirebaseJson(json: JSONObject, activity: SplashActivity) = ErrorSaveAndRunRequests(json, activity).run()

    fun handleFirebaseFailure(activity: SplashActivity) = ResetProcessingAndShowRetry(activity).run()

    /**
     * Wraps a yes/no callback in an OkHttp Callback, which OkHttp invokes on its own worker
     * thread, not the main thread.
     */
    fun internetCheckCallback(callback: (Boolean) -> Unit): Callback = InternetCheckCallback(callback)

    /**
     * Hands the callback the address list, the index being tried, the client and the final result
     * callback, so it can continue the request chain itself.
     */
    fun tryRequestCallback(
        urls: List<String>, index: Int, activity: SplashActivity, client: OkHttpClient,
        isInitial: Boolean, callback: (String?) -> Unit
    ): Callback = SplashRequestCallback(urls, index, activity, client, isInitial, callback)

    /**
     * handled is the same cell the first ad's full-screen callback receives, so the timer and the
     * ad see one shared flag.
     */
    fun loadAdTimer(
        timeout: Long, activity: SplashActivity, handled: Ref.BooleanRef, failed: Ref.BooleanRef
    ): CountDownTimer = FirstAdTimer(timeout, activity, handled, failed)

    /**
     * finished is the same cell showSecondAd receives, linking this timer to the second ad's
     * handling.
     */
    fun loadSecondAdTimer(
        timeout: Long, activity: SplashActivity, finished: Ref.BooleanRef, shouldProceed: Boolean
    ): CountDownTimer = SecondAdTimer(timeout, activity, finished, shouldProceed)

    fun firstAdFullScreenCallback(
        handled: Ref.BooleanRef, activity: SplashActivity, isBcAd: Boolean
    ): FullScreenContentCallback = FirstAdFullScreenCallback(handled, activity, isBcAd)

    /**
     * A suspend function, so it must be called from a coroutine. shouldProceed is passed on
     * unchanged, as in loadSecondAdTimer.
     */
    suspend fun SplashActivity.showSecondAd(finished: Ref.BooleanRef, ad: InterstitialAd, shouldProceed: Boolean) =
        SecondAdLoadedHandler(this, finished, ad, shouldProceed).run()

    fun SplashActivity.showUpdateContent(updateData: UpdateData) = UpdateDialogTask(this, updateData).run()

    fun SplashActivity.showMaintenanceContent() = MaintenanceDialogTask(this).run()

    /**
     * The importer reports to the given callback when it is done.
     */
    fun SplashActivity.importBatchConfigAsync(server: String, callback: AdPreparationCallback) =
        BatchConfigImporter(server, this, callback).run()

    fun adServerCallback(activity: SplashActivity): AdPreparationCallback = AdServerStartCallback(activity)

    /**
     * Wraps another callback, so one preparation step can lead into the next.
     */
    fun setupAdServerCallback(activity: SplashActivity, callback: AdPreparationCallback): AdPreparationCallback =
        AdServerSetupCallback(activity, callback)

    /**
     * The three load callbacks share one ServerLoadCompletionTracker and report their completion
     * to it.
     */
    fun batchConfigCallback(tracker: ServerLoadCompletionTracker): AdPreparationCallback = LoadServersCallbackFirst(tracker)

    fun customConfigCallback(tracker: ServerLoadCompletionTracker): AdPreparationCallback = LoadServersCallbackSecond(tracker)

    fun customImportCallback(tracker: ServerLoadCompletionTracker): AdPreparationCallback = CustomConfigsCallback(tracker)
}
