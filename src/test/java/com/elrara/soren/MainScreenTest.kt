/*
 * Drives MainActivity and its HomeFragment after the splash flow. It covers the app-open count and
 * review prompt, exiting with a double back press, connecting with and without a due ad, adding
 * time with a rewarded ad, the splash's pending second ad, recreation and the menu. The connect()
 * here starts the service itself and keeps its controller in service, so tidy() can stop the core
 * and destroy it. Because the app locale is process-wide, tidy() also clears the language set by
 * the menu test.
 */
package com.elrara.soren

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.elrara.soren.service.V2RayServiceManager
import com.elrara.soren.service.V2RayVpnService
import com.elrara.soren.ui.MainActivity
import com.elrara.soren.ui.adapters.MainAdapter
import com.elrara.soren.util.MmkvManager
import com.elrara.soren.utils.FileManager
import com.google.android.gms.ads.rewarded.RewardedAd
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    /**
     * Set by connect() or by the splash test; null when no service was started.
     */
    private var service: ServiceController<V2RayVpnService>? = null
    private val connectMessage = "Connected. Enjoy a free and open internet!"

    @After
    fun tidy() {
        // stopService would close the tunnel's pipe, which the JVM's module rules refuse.
        service?.let { V2RayServiceManager.stopV2rayPoint(); it.destroy() }
        // Clears the locale chosen in the menu test so that later tests read the default strings.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    /**
     * Looks inside the HomeFragment's view, where the connect, add-time and menu controls are.
     */
    private fun view(main: MainActivity, id: Int): View = home(main)!!.requireView().findViewById(id)
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun str(id: Int) = app.getString(id)
    /**
     * True only while a showing dialog contains that string's text.
     */
    private fun dialogShows(id: Int) = latestDialogText().contains(str(id))

    /** Taps connect and plays the host's part until the service reports running. */
    private fun connect(main: MainActivity) {
        view(main, R.id.btn_connect).performClick()
        // peek leaves the intent queued, so startRequestedService can still take it.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        service = startRequestedService()
        waitFor { main.mainViewModel.isRunning.value == true }
    }

    @Test
    fun mainCountsOpensPromptsReviewEveryFifthAndExitsOnSecondBack() {
        val main = launchMain()
        assertTrue(main.binding.viewPager.adapter is MainAdapter)
        assertEquals(listOf("Live Server", "V-VIP Live", "P-Dead Server"), main.mainViewModel.serversCache.map { it.config.remarks })
        // launchMain counts as the first open, and each extra activity setup counts one more.
        val prompted = mutableListOf(dialogShows(R.string.feedback))
        repeat(5) {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            prompted += dialogShows(R.string.feedback)
            if (prompted.last()) clickDialogButton(R.id.btnBad)
        }
        // Only the fifth open shows the review prompt. It is dismissed with the bad button so the
        // next checks see no prompt, and six opens are counted in all.
        assertEquals(listOf(false, false, false, false, true, false), prompted)
        assertEquals(6, FileManager.getInt("appOpenCount"))

        // The first back press only shows a toast. After more than two seconds of wall time the
        // next press counts as a first one again, and a third press inside the window finishes.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(str(R.string.back_pressed), ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100) // HomeFragment reads the wall clock
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun connectWithoutAdDueShowsMessageAndRewardedAdAddsTimeOrFails() {
        val main = launchMain()
        FileManager.set("appOpenCount", 3) // (3 - 1) < timeForActivateAds 3: no ad
        // An empty reward token makes the ad load fail, which shows failed_to_load_ad and leaves
        // the add-time button visible.
        FileManager.set("rewardToken", "")
        connect(main)
        waitFor { ShadowToast.getTextOfLatestToast() == connectMessage }
        assertFalse(dialogShows(R.string.best_server_found))
        val add = view(main, R.id.btn_add_more_time)
        assertEquals(View.VISIBLE, add.visibility)

        add.performClick()
        waitFor { dialogShows(R.string.failed_to_load_ad) }
        assertFalse(main.rewardedProgress!!.dialog!!.isShowing)
        assertEquals(View.VISIBLE, add.visibility)
        clickDialogButton(R.id.btnGood)

        FileManager.set("rewardToken", "ca-app-pub-0000000000000000/1000000004")
        RewardedAd.rewardOnShow = false // the user closes the ad early
        add.performClick()
        // Runs at most 20 main-looper tasks while the progress dialog shows. The early close must
        // then hide it without granting the reward.
        repeat(20) { if (main.rewardedProgress!!.dialog!!.isShowing) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertFalse(main.rewardedProgress!!.dialog!!.isShowing)
        RewardedAd.rewardOnShow = true
        // With a reward due on show, a tap while the next ad loads ends in earned_reward and hides
        // the button.
        add.performClick() // while the next ad still loads
        waitFor { dialogShows(R.string.earned_reward) }
        assertEquals(View.GONE, add.visibility)
        assertFalse(main.rewardedProgress!!.dialog!!.isShowing)
    }

    @Test
    fun connectWithAdDueWaitsForEstablishTapThenShowsMessage() {
        val main = launchMain()
        // An open count of 4 makes an ad due. The connect message then waits behind the
        // best_server_found dialog until its good button is tapped.
        FileManager.set("appOpenCount", 4)
        connect(main)
        waitFor { dialogShows(R.string.best_server_found) }
        idle(2000)
        assertNotEquals(connectMessage, ShadowToast.getTextOfLatestToast())
        assertTrue(main.progressDialogConnect!!.dialog!!.isShowing)
        clickDialogButton(R.id.btnGood)
        waitFor { ShadowToast.getTextOfLatestToast() == connectMessage }
        assertFalse(main.progressDialogConnect!!.dialog!!.isShowing)
    }

    @Test
    fun pendingSecondAdTakesTheNextTapAndStopsTheSplashTunnel() {
        FileManager.set("appOpenCount", 3) // ads due; country DE is no top country: the splash connects to its ad server
        val splash = launchSplash()
        // The splash starts its own tunnel, so the service it requests is started once and kept
        // while waiting for the splash to finish.
        waitFor { service = service ?: startRequestedService(); splash.isFinishing }
        val main = Robolectric.buildActivity(MainActivity::class.java, nextStarted(splash)).setup().get()
        waitFor { home(main) != null && main.mainViewModel.isRunning.value == true }
        assertTrue(AdManager.interstitialAd2 != null && FileManager.getBoolean("isSecondAdLoaded"))
        // The first tap with the second ad pending stops the splash tunnel and clears the ad and
        // its flag without a connect dialog. Only the next connect selects a server.
        view(main, R.id.btn_connect).performClick()
        waitFor { main.mainViewModel.isRunning.value == false }
        assertNull(AdManager.interstitialAd2)
        assertFalse(FileManager.getBoolean("isSecondAdLoaded") || main.isConnecting)
        assertNull(main.progressDialogConnect!!.dialog)
        connect(main)
        val selected = MmkvManager.mainStorageInit().decodeString("SELECTED_SERVER")
        assertTrue(main.mainViewModel.serversCache.any { it.guid == selected })
    }

    @Test
    fun recreationKeepsOpenCountsAndServers() {
        val splash = launchSplash()
        waitFor { splash.isFinishing }
        val controller = Robolectric.buildActivity(MainActivity::class.java, nextStarted(splash)).setup()
        // Recreation must not count another open or reimport servers, so both counters and the
        // guid list stay the same.
        val stored = listOf(FileManager.getInt("appOpenCount"), FileManager.getInt("open_count"), MmkvManager.decodeServerList())
        controller.recreate()
        assertEquals(stored, listOf(FileManager.getInt("appOpenCount"), FileManager.getInt("open_count"), MmkvManager.decodeServerList()))
        assertEquals(3, controller.get().mainViewModel.serversCache.size)
        connect(controller.get())
        controller.recreate() // within the second before the connect message
        // The connect message must still appear after the activity has been rebuilt.
        waitFor { ShadowToast.getTextOfLatestToast() == connectMessage }
    }

    @Test
    fun menuOffersLanguageShareRateContactAndAbout() {
        val main = launchMain()
        // Opens the popup each time and fires the item as if it had been tapped.
        fun pick(id: Int) {
            view(main, R.id.imgMenu).performClick()
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
        }
        fun started(): Intent = shadowOf(app).nextStartedActivity
        // Share and contact go through a chooser, so the real intent is unwrapped from
        // EXTRA_INTENT.
        fun chosen(): Intent = started().also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

        pick(R.id.nav_about)
        assertTrue(dialogShows(R.string.about) && dialogShows(R.string.info_desc))
        clickDialogButton(R.id.btnGood)

        pick(R.id.nav_share)
        assertTrue(dialogShows(R.string.share_app))
        clickDialogButton(R.id.btnGood)
        val share = chosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=com.elrara.soren"))

        pick(R.id.nav_rate)
        // Rate opens the market link directly, without a chooser.
        assertEquals("market://details?id=com.elrara.soren", started().dataString)

        pick(R.id.nav_contact)
        val mail = chosen()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@example.com", mail.dataString)

        pick(R.id.nav_language)
        val languages = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 is Deutsch. Choosing it sets the app locale to "de" and closes the list.
        assertEquals("Deutsch", languages.listView.adapter.getItem(1))
        languages.listView.performItemClick(null, 1, 1)
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertFalse(languages.isShowing)
    }
}
